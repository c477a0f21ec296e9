/*
 * Stand-in for the TV and its remote (the host's part): `stubs/start` runs this. It launches NOVA
 * as the launcher does, then reads the remote from standard input, one command a line:
 *   a key name (DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, ENTER, BACK, MENU, MEDIA_PLAY_PAUSE, ...),
 *   "text <words>" to type, "hold <key>" to hold a key down, "wait <ms>" to let time pass, "open <uri>" for a VIEW link.
 * After each it prints the screen's text, the focused view marked '>', and saves a screenshot.
 * Between commands the TV's time runs on, as a TV's does.
 */
package tv.nova.host;

import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.nova.stub.NovaServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvRemote {
    /** Starts the stand-in server first (before Robolectric, see NovaServer.start), then the TV. */
    public static void main(String[] args) throws Exception {
        NovaServer.start();
        Result result = JUnitCore.runClasses(TvRemote.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void remote() throws Exception {
        Tv tv = Tv.launch();
        print(tv, "launch");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try { for (String read; (read = in.readLine()) != null; ) lines.add(read); } catch (Exception ignored) {}
        }, "remote");
        reader.setDaemon(true);
        reader.start();
        for (String line; (line = lines.poll()) != null || reader.isAlive() || !lines.isEmpty(); ) {
            if (line == null) { tv.settle(100); continue; }
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                if (line.startsWith("text ")) tv.type(line.substring(5));
                else if (line.startsWith("hold ")) tv.hold(line.substring(5).trim().toUpperCase());
                else if (line.startsWith("wait ")) tv.settle(Long.parseLong(line.substring(5).trim()));
                else if (line.startsWith("open ")) tv.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(5).trim())));
                else tv.press(line.toUpperCase());
            } catch (IllegalArgumentException e) {
                System.out.println("? " + e.getMessage());
                continue;
            }
            print(tv, line);
        }
    }

    private static void print(Tv tv, String after) throws Exception {
        System.out.println("==== after " + after + " · screenshot " + tv.screenshot());
        System.out.print(tv.screen());
        System.out.flush();
    }
}
