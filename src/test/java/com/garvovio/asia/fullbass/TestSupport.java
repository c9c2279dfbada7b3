package com.garvovio.asia.fullbass;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the services that the app starts, as Android would, and records local broadcasts. */
final class TestSupport {
    private TestSupport() {
    }

    /** Clears what the app keeps in static fields from one test to the next. */
    static void reset() throws Exception {
        // The support library keeps one LocalBroadcastManager in this private static field, along
        // with every receiver registered on it; clearing it makes getInstance build a fresh one,
        // so receivers from earlier tests stop collecting broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Audioplayer_1614441353_a4c046d186_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1614441624_9ada97aebb_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.setCurrentPlaylist(null);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every local broadcast with one of these actions, from now on. */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot, so "a.b.PLAY" becomes "PLAY"; an action with no
            // dot is kept whole.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /** Creates the service that the intent names and hands it the intent. */
    static Service run(Intent intent) throws Exception {
        // The intent must name its component, or this throws.
        Class<? extends Service> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return run(Robolectric.buildService(type, intent).create().get(), intent);
    }

    /** Hands a service an intent: an IntentService does its work here, on this thread. */
    static Service run(Service service, Intent intent) throws Exception {
        if (service instanceof IntentService) {
            // getDeclaredMethod finds onHandleIntent only if the concrete class itself declares
            // it. Calling it directly does the work now, on this thread, instead of on the
            // IntentService's worker thread.
            Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
        else {
            service.onStartCommand(intent, 0, 1);
        }
        // Local broadcasts sent with sendBroadcast are delivered on the main looper, so they reach
        // listen() only after this.
        idle();
        return service;
    }

    /** Runs the next service that the app started. */
    static Service runNext() throws Exception {
        return run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
