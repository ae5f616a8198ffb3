/*
 * Background task that, for a bundled asset, only releases the descriptor and returns an empty
 * StreamInfo.
 */
package com.ixlerel.dev5820.app759719;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads a bundled file. A file in the app's assets has no server behind it and so no stream
 * status: the result is StreamInfo.empty(), and the dialog shows the track's title and
 * description. The task owns the descriptor and closes it.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used; a failed close is printed and the result is the same.
        try {
            params[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return StreamInfo.empty();
    }
}
