package seven.palestine.music.sh;

final class Audio45716$18 implements Runnable {

    final Audio45716 outer;
    final AudioItem track;

    Audio45716$18(Audio45716 audio45716, AudioItem audioitem) {
        outer = audio45716;
        track = audioitem;
    }

    @Override
    public void run() {
        // Fallback with no fetched info: only the title and description are filled. Here the
        // dialog is prepared before the fields are set.
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
