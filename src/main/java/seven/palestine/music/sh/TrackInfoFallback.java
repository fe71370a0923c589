/*
 * Shows the track info dialog for one track using only what its AudioItem holds. It ends the
 * pending request on Audio45716 the same way TrackInfoLoadedListener does, then leaves artist,
 * album, year and station empty.
 */
package seven.palestine.music.sh;

final class TrackInfoFallback implements Runnable {

    final Audio45716 outer;
    final AudioItem track;

    TrackInfoFallback(Audio45716 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public void run() {
        // Fallback with no fetched info: only the title and description are filled. Here the
        // dialog is prepared before the fields are set.
        outer.removeDialog(Audio45716.DIALOG_GETTING_TRACK_INFO);
        outer.finishTrackInfoRequest();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.updateTrackInfo();
        // The flag is set before showDialog, in the same order TrackInfoLoadedListener uses.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio45716.DIALOG_AUDIO_TRACK_INFO);
    }
}
