package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590582989_cf8155f4a4$18 implements Runnable {
    final Audioplayer_1590582989_cf8155f4a4 outer;
    final AudioItem item;

    Audioplayer_1590582989_cf8155f4a4$18(Audioplayer_1590582989_cf8155f4a4 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    final public void run() {
        // Same as the track info callback, but every detail field is blank. Only the title and
        // description come from the item.
        outer.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
        outer.infoTask = null;
        outer.gettingTrackInfo = null;
        outer.trackInfoScrollY = 0;

        outer.trackInfoTitle = this.item.name;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_INFO);
    }
}
