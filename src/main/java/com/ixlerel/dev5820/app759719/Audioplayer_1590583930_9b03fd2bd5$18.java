package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590583930_9b03fd2bd5$18 implements Runnable {
    final Audioplayer_1590583930_9b03fd2bd5 owner;
    final AudioItem item;
    
    Audioplayer_1590583930_9b03fd2bd5$18(Audioplayer_1590583930_9b03fd2bd5 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1590583930_9b03fd2bd5.access$5300(this.owner);
        Audioplayer_1590583930_9b03fd2bd5.access$5500(this.owner);
        this.owner.infoItemName = this.item.name;
        this.owner.infoTitle = "";
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoExtra = "";
        this.owner.infoItemSource = this.item.source;
        Audioplayer_1590583930_9b03fd2bd5.access$5100(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
