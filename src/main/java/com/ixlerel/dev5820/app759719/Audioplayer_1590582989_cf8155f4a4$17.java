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
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        Audioplayer_1590582989_cf8155f4a4.access$5300(outer);

        outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {// trackInfo == null
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoComment = "";
        // The location always comes from the item, not from trackInfo.
        outer.trackInfoLocation = this.item.location;
        Audioplayer_1590582989_cf8155f4a4.access$5100(outer);
        // The flag is set before showDialog(2).
        outer.trackInfoDialogShown = true;
        Audioplayer_1590582989_cf8155f4a4.access$5500(outer);
        outer.showDialog(2);
    }
}
