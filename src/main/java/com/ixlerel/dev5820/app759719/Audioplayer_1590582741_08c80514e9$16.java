package com.ixlerel.dev5820.app759719;

/**
 * Callback bound to one owner and item; results are handed to the owner's handleItemResult.
 */
final class Audioplayer_1590582741_08c80514e9$16 implements Callbacks.Callback
{
    final Audioplayer_1590582741_08c80514e9 owner;
    final AudioItem item;

    Audioplayer_1590582741_08c80514e9$16(Audioplayer_1590582741_08c80514e9 audioplayer_1590582741_08c80514e9, AudioItem audioitem)
    {
        owner = audioplayer_1590582741_08c80514e9;
        item = audioitem;
    }

    @Override
    public final void onResult(ItemResult itemresult)
    {
        Audioplayer_1590582741_08c80514e9.handleItemResult(owner, item, itemresult);
    }

    @Override
    public final void onError(String url, int i)
    {
        // Only codes -3 and -1 record the URL in failedUrl; any other code is ignored.
        if (i == -3 || i == -1)
            owner.failedUrl = url;
    }
}
