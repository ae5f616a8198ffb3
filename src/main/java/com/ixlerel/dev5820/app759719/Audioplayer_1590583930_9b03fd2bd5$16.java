package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590583930_9b03fd2bd5$16 implements Callbacks.Callback {
    final Audioplayer_1590583930_9b03fd2bd5 owner;
    final AudioItem item;
    
    Audioplayer_1590583930_9b03fd2bd5$16(Audioplayer_1590583930_9b03fd2bd5 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onItemResult(ItemResult result) {
        Audioplayer_1590583930_9b03fd2bd5.access$3300(this.owner, this.item, result);
    }
    
    /**
     * Only codes -3 and -1 record the message; every other code is ignored.
     */
    @Override
    public final void onError(String message, int code) {
        if ((code == -3) || (code == -1))
            this.owner.lastErrorMessage = message;
    }
}
