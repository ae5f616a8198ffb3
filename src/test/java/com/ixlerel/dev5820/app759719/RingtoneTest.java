/*
 * Drives the player activity under Robolectric by calling its context-menu handler with group ids
 * 1, 2 and 3 for ringtone, notification and alarm. It then checks the outcome in three places: the
 * default sound URI in RingtoneManager, the rows of the fake media store kept by Host, and the
 * local broadcasts from SetRingtoneService, whose action suffixes setUp collects into results.
 * Each test arranges the write-settings app op, the storage permission, the storage state or a
 * served playlist, and only then calls start. setUp registers the receiver before any launch, so
 * no broadcast is missed.
 */
package com.ixlerel.dev5820.app759719;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Ringtone, Notification sound and Alarm sound from a row's context menu, through the
 * write-settings and storage permission steps to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The trailing dot lets SERVICE plus an action name form the full action, and lets
     * substring(SERVICE.length()) in the receiver cut it back to "RINGTONE_SET" or "ERROR".
     */
    private static final String SERVICE = "com.ixlerel.dev5820.app759719.SetRingtoneService.";
    /**
     * Group ids of the three context-menu entries; the position given to choose picks the row.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds action suffixes in order of arrival; tests compare the whole list, so a duplicate or
     * stray broadcast fails them.
     */
    private final List<String> results = new ArrayList<>();
    private Host host;
    /**
     * Stays null until start, so every test must call start before choose.
     */
    private ActivityController<Audioplayer_1590582989_cf8155f4a4> controller;

    @Before
    public void setUp() {
        host = new Host();
        // The defaults are mounted storage and a granted storage permission, so only the
        // write-settings step can stand in the way; tests that need a refusal change these before
        // start or before choose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    private void start() {
        controller = host.launch(Audioplayer_1590582989_cf8155f4a4.class);
    }

    /** The context menu entry of the given group on the row at position. */
    private void choose(int group, int position) {
        // The item id carries the row position and the group id carries the sound type, which is
        // how the handler tells them apart.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // Calling the handler directly skips building and showing the menu itself.
        controller.get().onContextItemSelected(item);
        host.settle();
    }

    /** Checks that the default sound of the type is a row whose file is the asset's copy in the folder. */
    private void defaultSound(int type, String folder, String asset) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // parseId reads the numeric last segment of the default URI and keys the fake store's rows
        // with it; if no default was set, the URI is null and the test fails here.
        ContentValues row = host.mediaStore.rows.get(ContentUris.parseId(uri));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must sit directly in the public folder for that type, not in a subfolder.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        try (InputStream in = app.getAssets().open("audio/" + asset)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void bundledTrackBecomesEachDefaultSound() throws Exception {
        start();
        // Rows 0, 1 and 2 go to different types, so any mix-up between a type and its folder or
        // asset shows up.
        choose(NOTIFICATION, 0);
        defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "morning_tone.wav");
        choose(ALARM, 1);
        defaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "evening_chime.wav");
        choose(RINGTONE, 2);
        defaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "night_hum.wav");
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
        // set again, the copy's row is replaced, not doubled
        choose(RINGTONE, 2);
        defaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "night_hum.wav");
        // Three sets so far, with one copy each; setting night_hum as ringtone a second time must
        // keep the count at 3.
        assertEquals(3, host.mediaStore.rows.size());
    }

    @Test
    public void writeSettingsAccessIsAskedFirst() throws Exception {
        // MODE_ERRORED means write settings is not allowed, so each choose first shows the
        // explanation dialog.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        Audioplayer_1590582989_cf8155f4a4 activity = controller.get();
        // declined, or cancelled: the request is dropped, so coming back later does nothing
        choose(NOTIFICATION, 0);
        // The negative button is the declined path; cancel at 130 covers the back key.
        explanation().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNothingOnReturn();
        choose(ALARM, 1);
        explanation().cancel();
        assertNothingOnReturn();
        // Neither path may have opened the settings screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // accepted: the settings screen, back with access, then the storage step
        choose(NOTIFICATION, 0);
        explanation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result comes back, as the user would have done on the
        // settings screen.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // receiveResult matches the started intent, so onActivityResult gets the request code the
        // activity used when it opened the settings screen.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The grant is made in the shadow before the callback runs, so any re-check by the
        // activity also sees it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // The pending notification request on row 0 survives both round trips and completes only
        // now.
        defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "morning_tone.wav");
        assertEquals(List.of("RINGTONE_SET"), results);
    }

    @Test
    public void refusedRequestsAndFailedCopies() throws Exception {
        // The server is closed right after start, so row 4 is listed as a live stream while row
        // 3's remote file can no longer be fetched.
        try (LocalServer server = new LocalServer()) {
            server.serve("/radio.pls", "audio/x-scpls", "[playlist]\nFile1=" + LocalServer.BASE + "/stream\nTitle1=Test Radio\n");
            start();
        }
        // A live stream is refused with a toast and no broadcast.
        choose(ALARM, 4);
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());
        // the remote file's server does not answer
        choose(NOTIFICATION, 3);
        // A failed copy gives exactly one ERROR broadcast and leaves the notification default
        // unset.
        assertEquals(List.of("ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // With PHONE_TYPE_NONE, a ringtone is refused as on a Wi-Fi-only device.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(RINGTONE, 0);
        assertEquals("Unable to set a ringtone on a Wi-Fi only device", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(NOTIFICATION, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // The list is unchanged, so refusals shown as toasts never reach the service.
        assertEquals(List.of("ERROR"), results);
    }

    /** Back from the settings screen with access granted: no storage step, no service. */
    private void assertNothingOnReturn() {
        host.settle();
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Delivers the result straight to onActivityResult, as a return from the settings screen
        // would.
        controller.get().onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        // No storage request and no broadcast prove that the dropped request was not resumed.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        assertTrue(results.isEmpty());
        // Access is withdrawn again so the next choose shows the explanation once more.
        writeSettings(AppOpsManager.MODE_ERRORED);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package in the shadow AppOpsManager.
     */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** The explanation shown before the write-settings screen. */
    private AlertDialog explanation() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message text tells the explanation apart from any other dialog that may be the
        // latest.
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }
}
