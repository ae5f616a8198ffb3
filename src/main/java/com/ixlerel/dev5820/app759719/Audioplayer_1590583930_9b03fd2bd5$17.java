package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590583930_9b03fd2bd5$17 implements TrackInfoListener {
    final Audioplayer_1590583930_9b03fd2bd5 owner;
    final AudioItem item;
    
    Audioplayer_1590583930_9b03fd2bd5$17(Audioplayer_1590583930_9b03fd2bd5 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Dialog 3 is removed before the fields are filled and dialog 2 shown. A null info leaves
     * title, artist and album empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audioplayer_1590583930_9b03fd2bd5.access$5300(this.owner);
        this.owner.infoItemName = this.item.name;
        if (info != null) {
            this.owner.infoTitle = info.title;
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
        } else {
            this.owner.infoTitle = "";
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
        }
        this.owner.infoExtra = "";
        this.owner.infoItemSource = this.item.source;
        Audioplayer_1590583930_9b03fd2bd5.access$5100(this.owner);
        // trackInfoReady is set before access$5500 and showDialog(2) run.
        this.owner.trackInfoReady = true;
        Audioplayer_1590583930_9b03fd2bd5.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
