/*
 * The failure action given to a track info lookup: it closes the waiting dialog on Audio45716 and
 * shows a toast. Unlike the fallback and the loaded listener, it doesn't call
 * finishTrackInfoRequest.
 */
package seven.palestine.music.sh;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {

    final Audio45716 outer;

    TrackInfoFailure(Audio45716 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Dismisses the "getting track info" dialog and reports the failure with a toast.
        outer.removeDialog(Audio45716.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
