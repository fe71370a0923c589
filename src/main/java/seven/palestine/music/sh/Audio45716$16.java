package seven.palestine.music.sh;

final class Audio45716$16 implements ResultListener.Callback {

    final Audio45716 outer;
    final AudioItem track;

    Audio45716$16(Audio45716 audio45716, AudioItem audioitem) {
        outer = audio45716;
        track = audioitem;
    }

    @Override
    public void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other error code is dropped.
        switch (i) {
            default:
                return;

            case -3:
            case -1:
                outer.lastBadHtml = s;
                return;
        }
    }

    @Override
    public void onResult(TrackResult trackresult) {
        outer.showTrackInfo(track, trackresult);
    }
}
