package com.ixlerel.dev5820.app759719;

/**
 * Info task callback tied to one AudioItem. It forwards that item's result to the activity.
 */
final class Audioplayer_1590582989_cf8155f4a4$16 implements InfoTask.Listener {
    final Audioplayer_1590582989_cf8155f4a4 outer;
    final AudioItem item;

    Audioplayer_1590582989_cf8155f4a4$16(Audioplayer_1590582989_cf8155f4a4 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    final public void onInfoReady(StreamInfo result) {
        outer.showTrackInfo(this.item, result);
    }

    @Override
    final public void onBadHtml(String url, int code) {
        // Only these two codes record the URL. All other codes are ignored.
        if (code == InfoTask.BAD_HTML_VALUES || code == InfoTask.BAD_HTML_NO_BODY)
            outer.lastBadHtml = url;
    }
}
