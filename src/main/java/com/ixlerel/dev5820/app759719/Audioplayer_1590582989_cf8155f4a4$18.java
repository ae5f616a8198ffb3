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
        // location come from the item.
        outer.removeDialog(3);
        Audioplayer_1590582989_cf8155f4a4.access$5300(outer);
        Audioplayer_1590582989_cf8155f4a4.access$5500(outer);

        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoLocation = this.item.location;
        Audioplayer_1590582989_cf8155f4a4.access$5100(outer);
        outer.trackInfoDialogShown = true;
        outer.showDialog(2);
    }
}
