/*
 * Runs on an IntentService worker thread, one intent at a time, so the network and file work are
 * kept off the main thread. It takes the track, its asset folder and a RingtoneManager type from
 * the extras. It copies the audio from assets or over HTTP into the public folder for that type,
 * registers the copy in the MediaStore with only the matching ringtone flag set, and makes that
 * row the default for the type. A local broadcast then reports success, or the failure message.
 */
package com.ixlerel.dev5820.app759719;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio into
 * the shared folder for that kind, adds the copy to the MediaStore as that kind and hands its
 * content URI to RingtoneManager. Ends with a RINGTONE_SET broadcast, or ERROR with ERROR_MESSAGE
 * when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and actions are prefixed with the class name so they don't clash with other
     * components' keys.
     */
    private static final String PREFIX = "com.ixlerel.dev5820.app759719.SetRingtoneService.";

    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means the default ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        try {
            // Example: "bells/ding.mp3" gives "ding.mp3". A path with no segments gives null and
            // fails below.
            String fileName = Uri.parse(item.path).getLastPathSegment();

            if (fileName == null) {
                throw new IOException("No file name in " + item.path);
            }

            // getDirectory maps the type onto the public Notifications, Alarms or Ringtones
            // folder.
            File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
            // The result is not checked; if the folder can't be made, opening the file throws
            // FileNotFoundException and the error broadcast is sent.
            dir.mkdirs();
            // A file of the same name is overwritten by copy.
            File file = new File(dir, fileName);
            String mimeType;

            if (item.isAsset()) {
                // the same asset path the player opens
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.path : item.path;
                copy(getAssets().open(assetPath), file);
                // The MIME type comes from the file extension. Example: "ding.mp3" gives "mp3",
                // which maps to "audio/mpeg"; an unknown extension gives null.
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(fileName));
            } else {
                // Remote tracks are fetched and copied in full before anything is registered, and
                // the Content-Type the server reports is used as the MIME type.
                HttpURLConnection connection = (HttpURLConnection) new URL(item.path).openConnection();

                try {
                    copy(connection.getInputStream(), file);
                    mimeType = connection.getContentType();
                } finally {
                    connection.disconnect();
                }
            }

            String path = file.getAbsolutePath();
            // Picks the MediaStore audio table that matches the storage volume the path is on.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // Only the flag for the chosen type is true, so the copy is listed as one kind of
            // sound.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // A copy set before has a row of its own already: it is replaced, not doubled.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(contentUri, values);

            // A null result from insert is treated as a failure, so setting the default is
            // skipped.
            if (uri == null) {
                throw new IOException("MediaStore did not add " + path);
            }

            // Needs permission to write system settings; without it a SecurityException is thrown
            // and reported as an error.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcastManager.sendBroadcast(new Intent(ACTION_RINGTONE_SET));
        } catch (IOException | SecurityException e) {
            // SecurityException: no access to the storage, the MediaStore or the settings
            e.printStackTrace();
            broadcastManager.sendBroadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    /**
     * The shared storage folder for sounds of the given RingtoneManager type.
     */
    private static String getDirectory(int type) {
        // Any type other than notification or alarm uses the Ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies everything from in to the file and closes both.
     */
    private static void copy(InputStream in, File file) throws IOException {
        // The outer finally closes in even when the output file can't be opened, so a failed copy
        // never leaves the asset or HTTP stream open.
        try {
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[8192];
                int n;

                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
