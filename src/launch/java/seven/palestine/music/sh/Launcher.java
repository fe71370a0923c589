/*
 * Launches the app once on the Host device and reports what the screen shows. Host.start runs
 * first, then the activity is set up. The device runs until the playlist list has items and
 * settles. Main-looper time then moves on by 3 seconds and it settles again. It then prints the
 * title, the numbered track titles, the track now playing and its times, and draws the decor view
 * to a PNG.
 */
package seven.palestine.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import radio.RadioServer;

/**
 * Starts the app the way a user does, on the Robolectric device that Host runs: the radio server
 * of stubs/ serves the remote tracks, the screen is created through its lifecycle, and what it shows
 * is printed and saved as target/screen.png. Run it with `mvn -B -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // Started before Host.start so the app's first requests find it; finally stops it whatever
        // fails in between.
        RadioServer server = new RadioServer(8754);
        server.start();
        try {
            Host.start();
            Audio45716 screen = Robolectric.buildActivity(Audio45716.class).setup().get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            // The result is ignored: if no items come within 20 seconds, the run carries on and
            // prints an empty list.
            Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
            Host.settle();
            // Let the first track play for a few seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Host.settle();

            System.out.println("== " + screen.getSupportActionBar().getTitle());
            Playlist shown = ((AudioListAdapter) list.getAdapter()).playlist;
            // Numbering starts at 1 while getItem takes indexes from 0.
            for (int n = 0; n < shown.size(); n++) {
                System.out.println("  " + (n + 1) + ". " + shown.getItem(n).title);
            }
            System.out.println("Now playing: " + text(screen, R.id.track_title));
            System.out.println("Time: " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));

            View root = screen.getWindow().getDecorView().getRootView();
            // The decor view must already be laid out, since a width or height of 0 makes
            // createBitmap throw; the native graphics mode draws real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so target/ must already exist there.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved: target/screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * The id must name a TextView, or the cast throws.
     */
    private static String text(Audio45716 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
