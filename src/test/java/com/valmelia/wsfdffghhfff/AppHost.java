package com.valmelia.wsfdffghhfff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host side of the app under Robolectric, for the tests and the start command: the stand-in
 * server on loopback, media info for every data source, and the app's own services run as the
 * system would run them (Robolectric records startService only; bindService creates the real
 * service because pom.xml sets robolectric.bindRealServices).
 */
public final class AppHost {
    private static final Map<ComponentName, Service> started = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    /** Call first in each test: the state above lives in one Robolectric sandbox. */
    public static void start() {
        StandInServer.ensureStarted();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        started.clear();
    }

    /** Collects what a playlist manager broadcasts; its actions start with the given prefix. */
    public static List<Intent> managerBroadcasts(String manager) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Opens an activity as the system does, then runs the app until it is quiet. */
    public static <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the activity that the given one started last. */
    public static Activity openNext(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /**
     * Runs the app until nothing is left to do: hands each started intent to its service
     * (an IntentService does its work on its own thread), delivers broadcasts, runs the tasks
     * due on the main looper and waits for the background loopers and AsyncTask threads.
     */
    public static void idle() {
        int quiet = 0;
        for (long end = System.currentTimeMillis() + 20000; quiet < 3 && System.currentTimeMillis() < end; ) {
            boolean busy = false;
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true; // binds too: the bound intents are known before the started ones are handed on
            }
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; busy = true) {
                // Robolectric records bindService intents as started too; the system does not start them
                if (!isBindIntent(intent)) {
                    service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // background loopers run on their own threads: wait for them
                busy |= looper != Looper.getMainLooper() && !shadowOf(looper).isIdle();
            }
            if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 1 : 20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether a service of the app is bound with this intent. */
    private static boolean isBindIntent(Intent intent) {
        Object record = record(intent.getComponent());
        return record != null && ReflectionHelpers.<Map<Intent.FilterComparison, Object>>getField(record, "binders")
                .containsKey(new Intent.FilterComparison(intent));
    }

    private static Object record(ComponentName component) {
        Object boundServices = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        return ReflectionHelpers.<Map<ComponentName, Object>>getField(boundServices, "records").get(component);
    }

    /** The running instance of a service: the bound one, or one created on its first start. */
    private static Service service(ComponentName component) {
        Object record = record(component);
        if (record != null) {
            return ReflectionHelpers.getField(record, "service");
        }
        Service service = started.get(component);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            started.put(component, service);
        }
        return service;
    }
}
