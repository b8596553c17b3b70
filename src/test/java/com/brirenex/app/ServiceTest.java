/*
 * Test base that records local broadcasts sent by the code under test and runs, on the test
 * thread, the services that code starts. A test calls listen with the actions it expects, then
 * drives the code. It then calls runStartedServices and reads the results with received, which
 * searches the same broadcasts list that the recorder fills. After each test, stopListening
 * unregisters the recorder.
 */
package com.brirenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Records local broadcasts, and runs the services that the code under test starts as Android would. */
abstract class ServiceTest {
    static final String EXTRA = "com.samplecorp.lgufirsabsrilkp.extra.";
    static final String AUDIO_CACHE = "com.samplecorp.lgufirsabsrilkp.AudioCache.";

    final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with no categories matches any filter, but an intent with categories matches
        // only if the filter lists each of them, so this also admits broadcasts tagged with the
        // default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void stopListening() {
        // LocalBroadcastManager keeps one static instance, so without this the recorder would stay
        // registered after the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** The last broadcast of that action, or null. */
    Intent received(String action) {
        // LocalBroadcastManager delivers through a main-looper handler, so pending broadcasts must
        // be run before the list is searched.
        ShadowLooper.idleMainLooper();
        // Scans from the end so the latest wins: with two broadcasts of the action, the second is
        // returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** Runs each service started so far, and those they start in turn, delivering their broadcasts. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws ClassNotFoundException {
        ShadowLooper.idleMainLooper();
        // Each call takes the intent off Robolectric's queue, so the loop ends once no service has
        // started another.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            // The intent must name its component, since the service class is loaded by that name.
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // onHandleIntent runs synchronously between the service's creation and destruction.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            ShadowLooper.idleMainLooper();
        }
    }
}
