package org.syviro.findcycles;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.StringJoiner;

import org.robolectric.shadows.ShadowDialog;
import org.syviro.findcycles.bean.Contract;
import org.syviro.findcycles.bean.Station;
import org.syviro.findcycles.beanloader.StationLoader;

/** What the tests share: the stored selection, the wait for downloads and the rows of a list. */
final class Downloads {

    private Downloads() {
    }

    static void select(Context context, String contract, int number, String name) {
        new StationLoader(context).insertStation(new Station(number, name, new Contract(contract), true), new Contract(contract));
    }

    /** Runs the main looper until no progress dialog shows, the app's downloads running on their own threads. */
    static void await() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) return;
            Thread.sleep(10);
        }
        fail("the download did not end");
    }

    /** Runs the action with the loaders pointed at the server, which takes their first request and holds it. */
    static Socket holding(ServerSocket server, Runnable action) throws IOException {
        String url = System.getProperty("findcycles.url");
        System.setProperty("findcycles.url", "https://localhost:" + server.getLocalPort());
        try {
            action.run();
            return server.accept();
        } finally {
            System.setProperty("findcycles.url", url);
        }
    }

    /** The stations as "contract-name-number", joined by ", ". */
    static String keys(List<Station> stations) {
        StringJoiner keys = new StringJoiner(", ");
        for (Station station : stations) keys.add(station.getContract().getName() + "-" + station.getName() + "-" + station.getNumber());
        return keys.toString();
    }

    static <T> T row(ListView list, int position) {
        return (T) list.getAdapter().getView(position, null, list);
    }
}
