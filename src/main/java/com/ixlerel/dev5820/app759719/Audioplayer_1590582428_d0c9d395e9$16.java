/*
 * An InfoTask listener bound to one player and one item. Ready stream info is passed, together
 * with that item, to the player's showTrackInfo, and bad-HTML reports may set the player's
 * lastBadHtml from the reported URL.
 */
package com.ixlerel.dev5820.app759719;

final class Audioplayer_1590582428_d0c9d395e9$16 implements InfoTask.Listener {
    final Audioplayer_1590582989_cf8155f4a4  player;
    final AudioItem  item;

    Audioplayer_1590582428_d0c9d395e9$16(Audioplayer_1590582989_cf8155f4a4 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfoReady(StreamInfo info) {
        player.showTrackInfo(item, info);
    }

    @Override
    public final void onBadHtml(String url, int code) {
        // Only these two codes store the URL, and any other code leaves lastBadHtml
        // unchanged.
        if (code == InfoTask.BAD_HTML_VALUES || code == InfoTask.BAD_HTML_NO_BODY) {
            player.lastBadHtml = url;
        }
    }
}
