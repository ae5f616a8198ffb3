/*
 * Makes every Activity under Robolectric run the framework's own showDialog, dismissDialog and
 * removeDialog. Each override looks up the ActivityDialogs reflector on the @RealObject instance
 * and calls through it. Because those methods are @Direct, they reach Activity's real code rather
 * than looping back into this shadow. The shadow holds no dialog state of its own.
 */
package com.ixlerel.dev5820.app759719;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's managed dialogs, for every run (robolectric.properties names this shadow): the
 * activity's own showDialog, dismissDialog and removeDialog run as on Android, where removeDialog
 * also dismisses the dialog; Robolectric's ShadowActivity only forgets it.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * Filled in by Robolectric with the activity this shadow stands behind; each of the three
     * calls reflects onto it.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, activity).removeDialog(id);
    }

    /**
     * Declares the three Activity methods by their real signatures, so reflector can bind them to
     * Activity's own implementations.
     */
    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
