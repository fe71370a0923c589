/*
 * Turns the metadata read for one track into the track info dialog on Audio45716. It closes the
 * waiting dialog and ends the request, takes the title and description from the AudioItem and the
 * artist, album and year from the metadata, and then shows the dialog.
 */
package seven.palestine.music.sh;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio45716 outer;
    final AudioItem track;

    TrackInfoLoadedListener(Audio45716 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackinfo) {
        outer.removeDialog(Audio45716.DIALOG_GETTING_TRACK_INFO);
        outer.finishTrackInfoRequest();
        // The title always comes from the AudioItem, never from the metadata.
        outer.trackInfoTitle = track.title;
        // Without metadata, the three fields are set to empty strings, the same as in
        // TrackInfoFallback.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        // Prepared only after the fields are filled and updateTrackInfo has run.
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio45716.DIALOG_AUDIO_TRACK_INFO);
    }
}
