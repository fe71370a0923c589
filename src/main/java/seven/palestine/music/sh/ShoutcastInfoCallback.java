/*
 * Passes one track's SHOUTcast status lookup to Audio45716: the result goes to showTrackInfo
 * together with that track, and some error messages are kept in lastBadHtml.
 */
package seven.palestine.music.sh;

final class ShoutcastInfoCallback implements ResultListener.Callback {

    final Audio45716 outer;
    final AudioItem track;

    ShoutcastInfoCallback(Audio45716 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other error code is dropped.
        switch (code) {
            default:
                return;

            case -3:
            case -1:
                outer.lastBadHtml = message;
                return;
        }
    }

    @Override
    public void onResult(TrackResult trackresult) {
        // Also called after a -1 or -3 error, with the empty result, because ShoutcastInfoTask
        // reports both.
        outer.showTrackInfo(track, trackresult);
    }
}
