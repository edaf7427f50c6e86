/*
 * Robolectric tests of the settings screen, where a spinner of downloaded contracts picks whose
 * stations show as checkbox rows, and ticking a row stores it. The helpers read the spinner and
 * the list back as plain strings. pick() changes the spinner and waits through Downloads.await,
 * and start() waits the same way after building the activity. Network cases redirect the
 * findcycles.url property, either to a closed port or to a local ServerSocket that holds the first
 * request, and restore it afterwards.
 */
package org.syviro.findcycles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.syviro.findcycles.beanloader.ContractLoader;
import org.syviro.findcycles.beanloader.StationLoader;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ActivityController<PrefsActivity> controller;

    private PrefsActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(PrefsActivity.class).setup();
        Downloads.await();
        return controller.get();
    }

    private static List<String> contracts(PrefsActivity activity) {
        Spinner spinner = activity.findViewById(R.id.spinnerContracts);
        List<String> names = new ArrayList<>();
        // The cast expects the spinner's adapter to hold contract names as strings.
        for (int i = 0; i < spinner.getCount(); i++) names.add((String) spinner.getItemAtPosition(i));
        return names;
    }

    /** Each row as its text, with [x] when ticked. */
    private static List<String> stations(PrefsActivity activity) {
        ListView list = activity.findViewById(R.id.listViewStations);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CheckBox row = Downloads.row(list, i);
            rows.add((row.isChecked() ? "[x] " : "") + row.getText());
        }
        return rows;
    }

    private static void pick(PrefsActivity activity, int position) throws InterruptedException {
        ((Spinner) activity.findViewById(R.id.spinnerContracts)).setSelection(position);
        // A new selection starts the download of that contract's stations, so the rows are read
        // only after it ends.
        Downloads.await();
    }

    @After
    public void tearDown() {
        // Null when the test never built the activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void contractsAreDownloadedSortedIntoTheSpinner() throws Exception {
        // Expected sorted alphabetically, whatever order the service lists them in.
        assertEquals(List.of("Amiens", "Bruxelles", "Lyon"), contracts(start()));
    }

    @Test
    public void withNoReplyTheSpinnerSaysSo() throws Exception {
        String url = System.getProperty("findcycles.url");
        int closedPort;
        try (ServerSocket server = new ServerSocket(0)) {
            // The server is opened only to get a free port and closed at once, so connections to
            // that port are refused.
            closedPort = server.getLocalPort();
        }
        try {
            System.setProperty("findcycles.url", "https://localhost:" + closedPort);
            // The loader is checked on its own first: a refused connection gives an empty list,
            // not an exception.
            assertTrue(new ContractLoader().getContracts().isEmpty());
            // The spinner then holds a single item, the no-network message, instead of contracts.
            assertEquals(List.of(context.getString(R.string.message_no_network)), contracts(start()));
        } finally {
            System.setProperty("findcycles.url", url);
        }
    }

    @Test
    public void pickingAContractListsItsStationsSortedCutAndTicked() throws Exception {
        Downloads.select(context, "Lyon", 1001, "TERREAUX");
        PrefsActivity activity = start();
        // Before any pick, position 0 (Amiens) is selected and its single station, BEFFROI, is
        // listed.
        assertEquals(List.of("(5) BEFFROI"), stations(activity));

        // Position 2 is Lyon in the sorted spinner; the stored TERREAUX shows ticked, and rows are
        // sorted by name, not by number.
        pick(activity, 2);
        assertEquals(List.of("(7024) BELLECOUR", "(2010) CONFLUENCE", "[x] (1001) TERREAUX"), stations(activity));
        pick(activity, 1);
        assertEquals(List.of("(2010) FLAGEY", "(42) GARE CENTRALE - NORD"), stations(activity));
    }

    @Test
    public void tickingStoresTheStationAndUntickingDeletesIt() throws Exception {
        PrefsActivity activity = start();
        pick(activity, 2);
        // Row 1 of Lyon is CONFLUENCE, going by the expected order above.
        CheckBox confluence = Downloads.row((ListView) activity.findViewById(R.id.listViewStations), 1);
        StationLoader store = new StationLoader(context);

        // The click alone stores the station; nothing else on the screen has to be confirmed.
        confluence.performClick();
        assertEquals("Lyon-CONFLUENCE-2010", Downloads.keys(store.getStationSelectionnees()));
        confluence.performClick();
        assertEquals("", Downloads.keys(store.getStationSelectionnees()));
    }

    @Test
    public void upClosesTheScreenAndRecreationRestoresItWithoutDownloading() throws Exception {
        // A download that a rotation cuts starts again, the contracts' then the picked contract's stations, and its dialog closes.
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // The contracts' download is held by the server, so the recreate below cuts it.
            Socket held = Downloads.holding(server, () -> controller = Robolectric.buildActivity(PrefsActivity.class).setup());
            Dialog cut = ShadowDialog.getLatestDialog();
            controller.recreate();
            assertFalse(cut.isShowing());
            held.close();
        }
        Downloads.await();
        PrefsActivity activity = controller.get();
        assertEquals(List.of("Amiens", "Bruxelles", "Lyon"), contracts(activity));
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            Spinner spinner = activity.findViewById(R.id.spinnerContracts);
            Socket held = Downloads.holding(server, () -> {
                // Picking Lyon starts its stations' download; the looper runs inside the action so
                // the selection listener fires before the server accepts.
                spinner.setSelection(2);
                shadowOf(Looper.getMainLooper()).idle();
            });
            controller.recreate();
            held.close();
        }
        Downloads.await();
        activity = controller.get();
        // The recreated screen keeps Lyon picked and lists its stations once the cut download has
        // run again.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerContracts)).getSelectedItemPosition());
        assertEquals(List.of("(7024) BELLECOUR", "(2010) CONFLUENCE", "(1001) TERREAUX"), stations(activity));

        Dialog lastDownload = ShadowDialog.getLatestDialog();

        controller.recreate();
        activity = controller.get();
        Downloads.await();
        // The same latest dialog means this recreate downloaded nothing and restored the picked
        // contract and rows from saved state.
        assertSame(lastDownload, ShadowDialog.getLatestDialog());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerContracts)).getSelectedItemPosition());
        assertEquals(List.of("(7024) BELLECOUR", "(2010) CONFLUENCE", "(1001) TERREAUX"), stations(activity));

        // Up, the home menu item, is expected to finish the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
