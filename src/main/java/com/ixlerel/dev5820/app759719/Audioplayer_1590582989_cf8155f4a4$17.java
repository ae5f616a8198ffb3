package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590582989_cf8155f4a4$17 implements TrackInfoListener {
    final Audioplayer_1590582989_cf8155f4a4 outer;
    final AudioItem item;

    Audioplayer_1590582989_cf8155f4a4$17(Audioplayer_1590582989_cf8155f4a4 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        // The loading dialog is removed before the fields are filled and the track info dialog
        // is shown.
        outer.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
        outer.infoTask = null;
        outer.gettingTrackInfo = null;

        outer.trackInfoTitle = this.item.name;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {// trackInfo == null
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        // The description always comes from the item, not from trackInfo.
        outer.trackInfoDescription = this.item.description;
        // The flag is set before showDialog(DIALOG_TRACK_INFO).
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_INFO);
    }
}
