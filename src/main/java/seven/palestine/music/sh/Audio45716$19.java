package seven.palestine.music.sh;

import android.widget.Toast;

final class Audio45716$19 implements Runnable {

    final Audio45716 outer;


    Audio45716$19(Audio45716 audio45716) {
        outer = audio45716;
    }

    @Override
    public void run() {
        // Dismisses dialog 3 and reports the failure with a toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
