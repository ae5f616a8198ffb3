package com.ixlerel.dev5820.app759719;

/**
 * Callback bound to one owner and item; results are handed to the owner's showTrackInfo.
 */
final class Audioplayer_1590582741_08c80514e9$16 implements InfoTask.Listener
{
    final Audioplayer_1590582989_cf8155f4a4 owner;
    final AudioItem item;

    Audioplayer_1590582741_08c80514e9$16(Audioplayer_1590582989_cf8155f4a4 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onInfoReady(StreamInfo itemresult)
    {
        owner.showTrackInfo(item, itemresult);
    }

    @Override
    public final void onBadHtml(String url, int code)
    {
        // Only these two codes record the URL in lastBadHtml; any other code is ignored.
        if (code == InfoTask.BAD_HTML_VALUES || code == InfoTask.BAD_HTML_NO_BODY)
            owner.lastBadHtml = url;
    }
}
