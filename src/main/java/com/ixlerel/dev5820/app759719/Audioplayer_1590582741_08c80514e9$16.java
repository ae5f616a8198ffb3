package com.ixlerel.dev5820.app759719;

/**
 * Callback bound to one owner and item; results are handed to the owner's showTrackInfo.
 */
final class Audioplayer_1590582741_08c80514e9$16 implements InfoTask.Listener
{
    final Audioplayer_1590582989_cf8155f4a4 owner;
    final AudioItem item;

    Audioplayer_1590582741_08c80514e9$16(Audioplayer_1590582989_cf8155f4a4 audioplayer_1590582741_08c80514e9, AudioItem audioitem)
    {
        owner = audioplayer_1590582741_08c80514e9;
        item = audioitem;
    }

    @Override
    public final void onInfoReady(StreamInfo itemresult)
    {
        owner.showTrackInfo(item, itemresult);
    }

    @Override
    public final void onBadHtml(String url, int i)
    {
        // Only codes -3 and -1 record the URL in lastBadHtml; any other code is ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = url;
    }
}
