/*
 * Stands in for the app's process for one test. The constructor resets static state, builds and
 * creates the bound services, and registers the MediaPlayer duration provider and the MediaStore
 * provider. Tests then call launch(), service(), settle() and advance(). settle() loops: it idles
 * the main looper, destroys services that stopped themselves, delivers one started intent, and
 * polls busy(), until three quiet passes in a row or 30 seconds. Durations come from the packaged
 * assets, read by readAssetOffsets(), or from the file or URL itself, all through wavDuration().
 */
package com.ixlerel.dev5820.app759719;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part that Robolectric leaves out: creates each service the app binds or starts,
 * answers bindService with the service's own binder, hands every started intent (startService, a
 * sent PendingIntent) to its service, destroys a started service that has stopped itself (the next
 * start creates a new one), and waits until the main looper, the services' workers and the
 * AsyncTask pool are idle. It also tells Robolectric's MediaPlayer the duration of each source the
 * app opens, read from the WAV header of the asset, file or URL, and installs the MediaStore.
 */
public final class Host {
    static final String PKG = "com.ixlerel.dev5820.app759719";

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live instance per service class. deliver() and service() look here, and destroyStopped()
     * removes entries so that the next start builds a new instance.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The start and cache intents; deliver() drops a started intent that is filter-equal to one of
     * these.
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Services bound from the outset, kept in the order their intents are listed; destroyStopped()
     * never destroys one of these.
     */
    private final Map<Class<? extends Service>, ServiceController<?>> bound = new LinkedHashMap<>();
    /**
     * Latest start id given to each service, used to tell a stopSelf(id) for the newest start from
     * a stale one.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Worker threads of destroyed IntentServices, kept until they end so that settle() waits for
     * the intent each is still handling.
     */
    private final List<Thread> stoppedWorkers = new ArrayList<>();
    public final MediaStoreRows mediaStore;
    /**
     * Duration in ms, keyed by the offset where a WAV entry's data starts in the resource package.
     */
    private final Map<Long, Integer> assetDurations = new HashMap<>();
    /**
     * One counter for all services, so start ids only grow over a whole test.
     */
    private int startId;

    public Host() {
        // A new process: the static state that the app and the support library keep starts empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        Audioplayer_1590582989_cf8155f4a4_PlaylistManager.setCurrentPlaylist(null);
        ShadowApplication shadowApp = shadowOf(app);
        Intent start = new Intent(PKG + ".audio.action.START", null, app, AudioService.class);
        Intent play = new Intent(PKG + ".audio.action.PLAY", null, app, AudioService.class);
        Intent cache = new Intent(app, AudioCacheService.class);
        for (Intent intent : new Intent[]{start, play, cache}) {
            // start and play both name AudioService, so they share one controller, and both
            // intents are answered with the same binder.
            ServiceController<?> controller = bound.computeIfAbsent(intentClass(intent), cls -> Robolectric.buildService(cls));
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    controller.get().onBind(intent));
        }
        // Every binder is known before any of these services starts and binds another.
        for (ServiceController<?> controller : bound.values()) {
            services.put(controller.get().getClass(), controller.create().get());
        }
        bindOnly.add(new Intent.FilterComparison(start));
        bindOnly.add(new Intent.FilterComparison(cache));
        // Must run before the media info provider is set, because durationOf() reads
        // assetDurations.
        readAssetOffsets();
        // Gives every MediaPlayer source its real duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationOf(source), 0));
        mediaStore = Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
    }

    /** Starts the activity as the launcher does and lets it settle. */
    public <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        // setup() creates, starts, resumes and shows the activity; settle() then runs the services
        // that startup asked for.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        settle();
        return controller;
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        // Services outside bound are created here on first use, and again after destroyStopped()
        // has removed them.
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Lets the main looper's clock run on, then settles. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** Delivers started intents and waits until nothing is pending anywhere. */
    public void settle() {
        // After 30 seconds settle() returns without failing, and the test's asserts show what was
        // left unfinished.
        long deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        // Three quiet passes 10 ms apart are needed, so work handed between threads just after a
        // check is still seen; a delivery or a busy pass resets the count.
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            destroyStopped();
            // One started intent per pass, so the looper idles and stopped services are destroyed
            // between deliveries.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                deliver(next);
                quiet = 0;
            } else if (busy()) {
                quiet = 0;
                sleep();
            } else {
                quiet++;
                sleep();
            }
        }
    }

    private void deliver(Intent intent) {
        // Intents without a component are dropped because intentClass() needs one.
        if (bindOnly.contains(new Intent.FilterComparison(intent)) || intent.getComponent() == null) {
            return;
        }
        Service service = service(intentClass(intent));
        // The id is stored before onStartCommand, so a stopSelf(id) made during that call is
        // compared with this start.
        lastStartIds.put(service, ++startId);
        service.onStartCommand(intent, 0, startId);
    }

    /**
     * Destroys each started service that nothing binds, once its worker is idle, when it has called
     * stopSelf() or stopSelf(id) with its latest start id; an older id only clears the request.
     */
    private void destroyStopped() {
        for (Iterator<Service> it = services.values().iterator(); it.hasNext(); ) {
            Service service = it.next();
            ShadowService shadow = shadowOf(service);
            // Skips bound services, services that have not asked to stop, and services whose
            // worker still has work.
            if (bound.containsKey(service.getClass()) || !shadow.isStoppedBySelf() || working(service)) {
                continue;
            }
            int id = shadow.getStopSelfId();
            // A plain stopSelf() leaves id 0. Example: if starts 4 and 5 have been delivered,
            // stopSelf(4) is stale, so the flags are cleared and the service lives on to handle 5.
            if (id == 0 || id == lastStartIds.getOrDefault(service, 0)) {
                service.onDestroy();
                it.remove();
                if (service instanceof IntentService) {
                    // The worker thread is kept so that busy() waits for it to finish.
                    stoppedWorkers.add(((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread());
                }
            } else {
                // Clears the shadow's private flags so the stale request is not acted on in the
                // next pass.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            }
        }
    }

    private boolean busy() {
        // Busy when the main looper has tasks, the AsyncTask pool is running or has a queue, a
        // live IntentService is working, or a destroyed one's worker still runs.
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            return true;
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            return true;
        }
        for (Service service : services.values()) {
            if (working(service)) {
                return true;
            }
        }
        // A destroyed IntentService's worker finishes the intent it is handling, as on Android.
        stoppedWorkers.removeIf(thread -> !thread.isAlive());
        return !stoppedWorkers.isEmpty();
    }

    private static boolean working(Service service) {
        if (!(service instanceof IntentService)) {
            return false;
        }
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        Thread.State state = looper.getThread().getState();
        // A worker in WAITING or TIMED_WAITING is waiting for its next message; any other state
        // counts as working, as does a looper that still has messages queued.
        return state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING || !shadowOf(looper).isIdle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> intentClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Finds where each stored WAV asset starts inside the resource package and its duration. */
    private void readAssetOffsets() {
        // Reads the packaged resources from the build output, relative to the working directory;
        // if the file is absent, creating the Host fails with IllegalStateException.
        File apk = new File(System.getProperty("user.dir"), "target/resources.ap_");
        try (RandomAccessFile zip = new RandomAccessFile(apk, "r")) {
            byte[] head = new byte[30];
            long pos = 0;
            // Walks the entry headers from the front, one after another, and stops at the first
            // 30-byte header whose leading int differs or when fewer than 30 bytes remain.
            while (pos + 30 < zip.length()) {
                zip.seek(pos);
                zip.readFully(head);
                ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                if (b.getInt(0) != 0x04034b50) {
                    break;
                }
                // The data starts after the 30-byte header and the two unsigned 16-bit lengths at
                // offsets 26 and 28.
                long data = pos + 30 + (b.getShort(26) & 0xffff) + (b.getShort(28) & 0xffff);
                byte[] wav = new byte[44];
                zip.seek(data);
                zip.readFully(wav);
                // Entries that do not begin with a WAV header give null and are not recorded.
                Integer duration = wavDuration(wav);
                if (duration != null) {
                    assetDurations.put(data, duration);
                }
                // Steps past the data by the size read at offset 18.
                pos = data + b.getInt(18);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private int durationOf(DataSource source) {
        // The string the app passed as the data source, read from Robolectric's DataSource.
        String name = ReflectionHelpers.getField(source, "dataSource");
        try {
            // http sources are fetched from the LocalServer, and only the 44 header bytes are
            // read.
            if (name.startsWith("http:")) {
                try (InputStream in = new URL(name).openStream()) {
                    return wavDuration(in.readNBytes(44));
                }
            }
            // An absolute path is read as a file, such as one in the audio cache.
            if (name.startsWith("/")) {
                return wavDuration(Files.readAllBytes(new File(name).toPath()));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Anything else is taken as an asset whose name ends with its data offset. The largest
        // matching offset wins: a name ending in 1234 also ends in 234, and 1234 is the right one.
        // With no match, best stays -1, and unboxing the missing entry throws.
        long best = -1;
        for (long offset : assetDurations.keySet()) {
            if (name.endsWith(String.valueOf(offset)) && offset > best) {
                best = offset;
            }
        }
        return assetDurations.get(best);
    }

    /** Duration in ms from a 44-byte PCM WAV header, or null when it is not one. */
    static Integer wavDuration(byte[] header) {
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // The length is checked first, so a short header gives null before the buffer is read.
        if (header.length < 44 || b.getInt(0) != 0x46464952) {
            return null;
        }
        // Divides the int at offset 40 by the int at offset 28 and scales to ms; for
        // LocalServer.wav(3000) this is 24000 * 1000 / 8000 = 3000. The product is taken as a long
        // so the multiplication by 1000 cannot overflow an int.
        return (int) (b.getInt(40) * 1000L / b.getInt(28));
    }
}
