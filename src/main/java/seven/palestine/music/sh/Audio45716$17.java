package seven.palestine.music.sh;

final class Audio45716$17 implements TrackInfoListener {

    final Audio45716 outer;
    final AudioItem track;

    Audio45716$17(Audio45716 audio45716, AudioItem audioitem) {
        outer = audio45716;
        track = audioitem;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.trackInfoTitle = track.title;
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
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
