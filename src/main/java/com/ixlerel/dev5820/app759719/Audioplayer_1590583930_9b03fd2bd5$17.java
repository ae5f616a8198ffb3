package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590583930_9b03fd2bd5$17 implements TrackInfoListener {
    final Audioplayer_1590582989_cf8155f4a4 owner;
    final AudioItem item;
    
    Audioplayer_1590583930_9b03fd2bd5$17(Audioplayer_1590582989_cf8155f4a4 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * The loading dialog is removed before the fields are filled and the track info dialog
     * shown. A null info leaves year, artist and album empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_LOADING);
        this.owner.infoTask = null;
        this.owner.gettingTrackInfo = null;
        this.owner.trackInfoTitle = this.item.name;
        if (info != null) {
            this.owner.trackInfoYear = info.year;
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
        } else {
            this.owner.trackInfoYear = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // showingTrackInfo is set before showDialog(DIALOG_TRACK_INFO) runs.
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(Audioplayer_1590582989_cf8155f4a4.DIALOG_TRACK_INFO);
    }
}
