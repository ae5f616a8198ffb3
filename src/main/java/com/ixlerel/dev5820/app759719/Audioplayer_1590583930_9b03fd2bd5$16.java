/*
 * Listener for one AudioItem's InfoTask: a ready StreamInfo goes with the item to the owner's
 * showTrackInfo, and the two bad-HTML codes store the failing URL in the owner's lastBadHtml.
 */
package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590583930_9b03fd2bd5$16 implements InfoTask.Listener {
    final Audioplayer_1590582989_cf8155f4a4 owner;
    final AudioItem item;
    
    Audioplayer_1590583930_9b03fd2bd5$16(Audioplayer_1590582989_cf8155f4a4 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onInfoReady(StreamInfo result) {
        // The item is passed along because the result alone does not say which track it belongs
        // to.
        this.owner.showTrackInfo(this.item, result);
    }
    
    /**
     * Only BAD_HTML_VALUES and BAD_HTML_NO_BODY record the URL; every other code is ignored.
     */
    @Override
    public final void onBadHtml(String url, int code) {
        if ((code == InfoTask.BAD_HTML_VALUES) || (code == InfoTask.BAD_HTML_NO_BODY))
            this.owner.lastBadHtml = url;
    }
}
