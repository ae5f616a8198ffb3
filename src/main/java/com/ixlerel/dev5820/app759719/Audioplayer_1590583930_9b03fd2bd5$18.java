/*
 * Runnable for one AudioItem that closes the owner's loading dialog, clears the pending info task
 * and shows the track info dialog with only the item's name and description filled and every other
 * info field empty.
 */
package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590583930_9b03fd2bd5$18 implements Runnable {
    final Audioplayer_1590582989_cf8155f4a4 owner;
    final AudioItem item;
    
    Audioplayer_1590583930_9b03fd2bd5$18(Audioplayer_1590582989_cf8155f4a4 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
        this.owner.infoTask = null;
        this.owner.gettingTrackInfo = null;
        // The scroll position is reset, so the dialog opens at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.name;
        this.owner.trackInfoYear = "";
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Set before showDialog runs, so the owner already marks track info as showing when the
        // dialog is created.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_INFO);
    }
}
