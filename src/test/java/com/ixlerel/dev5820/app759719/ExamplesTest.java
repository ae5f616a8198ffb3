/*
 * Exercises app helpers from the outside. The store link's intent is checked with and without an
 * installed store app, Glide's decode format under the app's configuration, and
 * ColumnGridLayoutManager's column count on a tablet and on a phone. A last test checks that the
 * player's list drops its adapter when the activity is destroyed. shownList() lays a RecyclerView
 * out at a fixed width on a shown activity, so span counts are read after a real layout.
 */
package com.ixlerel.dev5820.app759719;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the README's example lines as written: the store link, Glide with GlideConfiguration and a
 * ColumnGridLayoutManager; and the player's DetachingRecyclerView letting go of its adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamplesTest {
    /**
     * Shared tail of both store URIs, carrying the app's own package id.
     */
    private static final String SUBLINK = "details?id=com.ixlerel.dev5820.app759719";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storeLinkOpensTheStoreAppWhenOneIsInstalled() {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + SUBLINK));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // Makes the market intent resolve; without this, runIntent() opens the web page instead,
        // as the next test checks.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(market, store);

        new Googleplay_1590584066_9739e6a331().runIntent(context);

        // The intent was started from the application context, so it is recorded on the
        // application's shadow.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://" + SUBLINK, opened.getDataString());
        // started from a context that is not an activity: it needs a task of its own
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void storeLinkFallsBackToTheWebPage() {
        new Googleplay_1590584066_9739e6a331().runIntent(context);

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://play.google.com/store/apps/" + SUBLINK, opened.getDataString());
    }

    @Test
    public void glideDecodesArgb8888BecauseOfGlideConfiguration() {
        // Glide keeps one instance in a static field: a Glide made in an earlier test is dropped.
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);

        Glide glide = Glide.get(context);

        // getDecodeFormat is package-private; Glide 3's own default is PREFER_RGB_565.
        DecodeFormat format = ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void gridOnATabletPicksColumnsNearScreenWidthOverBase() {
        // The list is laid out 1600 px wide before the manager is set, so the count is worked out
        // on a view that already has its width.
        RecyclerView recyclerView = shownList(1600, null);

        recyclerView.setLayoutManager(new ColumnGridLayoutManager(context, 4));

        // On this screen the base of 4 becomes 5.
        assertEquals(5, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
        // Taken off the screen and shown again: worked out from the base 4 again, not from 5.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        assertEquals(5, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void gridSetBeforeLayoutPicksItsColumnsOnceLaidOut() {
        // Here the manager is set before the first layout, and the count must still come out as 5
        // once the list is laid out.
        RecyclerView recyclerView = shownList(1600, new ColumnGridLayoutManager(context, 4));
        assertEquals(5, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void gridOnAPhoneKeepsTheBase() {
        // Default qualifiers, a phone-sized screen: even at 1600 px the count stays at the base of
        // 4.
        RecyclerView recyclerView = shownList(1600, null);

        recyclerView.setLayoutManager(new ColumnGridLayoutManager(context, 4));

        assertEquals(4, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void playerListHasNoAdapterOnceDetached() {
        ActivityController<Audioplayer_1590582989_cf8155f4a4> controller =
                new Host().launch(Audioplayer_1590582989_cf8155f4a4.class);
        DetachingRecyclerView list = controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());

        // Takes the activity through pause, stop and destroy; after that the list must hold no
        // adapter.
        controller.pause().stop().destroy();

        assertNull(list.getAdapter());
    }

    /** A RecyclerView WIDTH pixels wide (given the layout manager, if any, first) on a shown screen. */
    private static RecyclerView shownList(int width, RecyclerView.LayoutManager layoutManager) {
        // Builds the activity without starting it, so the view tree can be put in place first.
        // setup() then creates, starts and resumes the activity, and idling the main looper runs
        // the pending layout pass.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        FrameLayout root = new FrameLayout(controller.get());
        RecyclerView recyclerView = new RecyclerView(controller.get());
        // With null, the caller sets the manager after layout.
        if (layoutManager != null) {
            recyclerView.setLayoutManager(layoutManager);
        }
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        controller.get().setContentView(root);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Guards the tests above against passing on a list that was never measured.
        assertEquals(width, recyclerView.getWidth());
        return recyclerView;
    }
}
