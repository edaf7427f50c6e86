/*
 * Robolectric tests of the main screen, with stations stored beforehand through Downloads.select.
 * Most tests build MainActivity with start(), which waits in Downloads.await until no progress
 * dialog shows, so the list is filled before it is read. Tests that must catch a download midway
 * instead point the loaders at a local ServerSocket with Downloads.holding; the accepted
 * connection gets no answer until the test closes it. The controller field keeps whatever activity
 * was built, so tearDown can pause, stop and destroy it after each test.
 */
package org.syviro.findcycles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application context used to write the selection through Downloads.select and to resolve
     * colors and strings for the assertions.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Tests that build the activity without start() assign it as well, so tearDown still destroys
     * their activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Downloads run on their own threads, so without this wait the adapter could still be
        // empty when the test reads it.
        Downloads.await();
        return controller.get();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listViewStations);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        // Stays null when a test never builds MainActivity, as in aboutShowsTheAboutText, which
        // closes its own controller.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Three stored stations: CONFLUENCE is expected open with 5 bikes and 12 stands, TERREAUX
     * closed, and 9999 unknown to the service. The expected row order (CONFLUENCE, TERREAUX,
     * UNKNOWN) follows the names, not the order of insertion.
     */
    @Test
    public void firstStartListsTheStoredStationsClosedOnesInRed() throws Exception {
        Downloads.select(context, "Lyon", 1001, "TERREAUX");
        Downloads.select(context, "Lyon", 2010, "CONFLUENCE");
        Downloads.select(context, "Lyon", 9999, "UNKNOWN");
        ListView list = list(start());

        assertEquals(3, list.getAdapter().getCount());
        View open = Downloads.row(list, 0);
        assertEquals("Lyon (2010) CONFLUENCE", text(open, R.id.textViewNomStation));
        assertEquals(" 5 ", text(open, R.id.textViewNbVelo));
        assertEquals(" 12 ", text(open, R.id.textViewNbParking));
        // The expected date is 1700000000000 ms after the epoch in the French pattern, formatted
        // in the test JVM's own time zone, so the expectation follows that zone.
        assertEquals("- " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE).format(new Date(1700000000000L)), text(open, R.id.textViewDate));
        // An open row has no background, which is what sets it apart from the red closed row
        // below.
        assertNull(open.findViewById(R.id.textViewDate).getBackground());

        View closed = Downloads.row(list, 1);
        assertEquals("Lyon (1001) TERREAUX", text(closed, R.id.textViewNomStation));
        int red = context.getColor(R.color.red);
        // All six views of a closed row must carry the red color, not only the name.
        for (int id : new int[] {R.id.textViewNomStation, R.id.imageViewVelo, R.id.textViewNbVelo, R.id.imageViewParking, R.id.textViewNbParking, R.id.textViewDate}) {
            assertEquals(red, ((ColorDrawable) closed.findViewById(id).getBackground()).getColor());
        }
        // A station that the service doesn't give back shows as the loader's default one.
        assertEquals("Lyon (0) ", text(Downloads.row(list, 2), R.id.textViewNomStation));
    }

    @Test
    public void refreshDownloadsTheSelectionAgain() throws Exception {
        Downloads.select(context, "Lyon", 2010, "CONFLUENCE");
        MainActivity activity = start();
        // While a refresh downloads, the list shown stays as it is through a layout.
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // The click starts a refresh whose first request the local server accepts and never
            // answers, so the refresh is still running during the layout below.
            Socket held = Downloads.holding(server, () -> activity.findViewById(R.id.buttonRefresh).performClick());
            list(activity).requestLayout();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getChildCount counts rows actually laid out, so 1 means the earlier row is still
            // drawn while the refresh is held.
            assertEquals(1, list(activity).getChildCount());
            // Closing the held socket ends that request; await below then waits until the
            // refresh's dialog no longer shows.
            held.close();
        }
        Downloads.await();
        // Stored only after the first refresh, so only the next download can bring it into the
        // list; Bruxelles sorts before Lyon, which puts it at row 0.
        Downloads.select(context, "Bruxelles", 42, "GARE CENTRALE - NORD");

        activity.findViewById(R.id.buttonRefresh).performClick();
        Downloads.await();

        assertEquals("Bruxelles (42) GARE CENTRALE - NORD", text(Downloads.row(list(activity), 0), R.id.textViewNomStation));
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    @Test
    public void aTapOnARowShowsTheStationDetailsUntilOk() throws Exception {
        Downloads.select(context, "Lyon", 2010, "CONFLUENCE");
        View row = Downloads.row(list(start()), 0);

        // A click on the parking image, a child of the row, is enough to open the details.
        row.findViewById(R.id.imageViewParking).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Lyon - CONFLUENCE", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The message is expected as address, status, bonus, card payment, bikes and free stands,
        // one per line.
        assertEquals("Quai Rambaud\nOpen\nBonus station\nCard payment\nBikes : 5\nFree stands : 12",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog's button handler dismisses through a message on the main looper, so the
        // looper has to run before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancellingTheProgressStopsAfterTheCurrentStation() throws Exception {
        // Three stations are stored so that, once the first request is held and the progress is
        // cancelled, any request for the other two would reach the server.
        Downloads.select(context, "Lyon", 1001, "TERREAUX");
        Downloads.select(context, "Lyon", 2010, "CONFLUENCE");
        Downloads.select(context, "Lyon", 7024, "BELLECOUR");
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // Built without start(), because await would wait on a download that the server is
            // holding.
            Socket first = Downloads.holding(server, () -> controller = Robolectric.buildActivity(MainActivity.class).setup());

            // The cancel happens while the first station's request is still held.
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // Releasing the first request lets that station finish; the cancelled progress must
            // start no request for the other two.
            first.close();

            // Two seconds with no new connection count as no further request; a request arriving
            // later would go unseen.
            server.setSoTimeout(2000);
            assertThrows(SocketTimeoutException.class, () -> server.accept().close());
        }
    }

    @Test
    public void theMenuOpensAboutAndSettingsForAResult() throws Exception {
        ShadowActivity activity = shadowOf(start());

        activity.clickMenuItem(R.id.action_about);
        // About is started plainly, not for a result.
        assertEquals(AboutActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());

        activity.clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(PrefsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings is started for a result with request code 0, which is what lets
        // backFromSettingsReloadsOnlyAChangedSelection feed results back.
        assertEquals(0, settings.requestCode);
    }

    @Test
    public void aboutShowsTheAboutText() {
        // Closed by try-with-resources and never assigned to controller, so tearDown skips it.
        try (ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup()) {
            ViewGroup content = about.get().findViewById(android.R.id.content);
            // The about text is expected in the first child of the content frame.
            assertEquals(context.getString(R.string.about_text), ((TextView) content.getChildAt(0)).getText().toString());
        }
    }

    /**
     * Both results are RESULT_CANCELED, so a reload is expected only because the stored selection
     * changed, whatever the result code.
     */
    @Test
    public void backFromSettingsReloadsOnlyAChangedSelection() throws Exception {
        Downloads.select(context, "Lyon", 2010, "CONFLUENCE");
        MainActivity activity = start();
        Dialog firstDownload = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // With the selection unchanged, no new progress dialog may open, so the latest dialog is
        // still the first download's.
        assertSame(firstDownload, ShadowDialog.getLatestDialog());

        // The store is changed directly, without the settings screen; the same cancelled result
        // must then download again and give two rows.
        Downloads.select(context, "Lyon", 1001, "TERREAUX");
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Downloads.await();
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    @Test
    public void recreationRedrawsTheListWithoutDownloading() throws Exception {
        Downloads.select(context, "Lyon", 2010, "CONFLUENCE");
        // A first download that a rotation cuts starts again in the new activity, and its dialog closes.
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // The first download is held, so the recreate below cuts it while it is still open.
            Socket held = Downloads.holding(server, () -> controller = Robolectric.buildActivity(MainActivity.class).setup());
            Dialog cut = ShadowDialog.getLatestDialog();
            controller.recreate();
            // The cut download's dialog must stop showing after recreate.
            assertFalse(cut.isShowing());
            held.close();
        }
        Downloads.await();
        assertEquals("Lyon (2010) CONFLUENCE", text(Downloads.row(list(controller.get()), 0), R.id.textViewNomStation));
        // Recorded so that the second recreate can be shown to open no progress dialog, which any
        // download would.
        Dialog lastDownload = ShadowDialog.getLatestDialog();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The view hierarchy state is in the saved bundle; after the next recreate the test
        // expects the same row with no new dialog.
        assertTrue(saved.containsKey("android:viewHierarchyState"));

        controller.recreate();

        assertSame(lastDownload, ShadowDialog.getLatestDialog());
        assertEquals("Lyon (2010) CONFLUENCE", text(Downloads.row(list(controller.get()), 0), R.id.textViewNomStation));
    }
}
