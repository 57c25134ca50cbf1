/*
 * Helpers for tests that start the app and reach into the running MainService. startBackend
 * launches the activity and starts the backend as Unity would. The other two read private
 * MainService fields by reflection, so they need the service running: tap wraps one thread's
 * handler in place, and dispatcher returns the handler that tests post fixes to.
 */
package pl.dranotra.dranotra;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.dranotra.dranotra.core.UnityBridge;
import pl.dranotra.dranotra.core.UnityBridgeActivity;
import pl.dranotra.dranotra.services.MainService;
import pl.dranotra.host.AndroidHost;

/** Starts the app as Android and Unity do. */
final class TestApp {

    private TestApp() {
    }

    /** Launches the app and has Unity start the full backend; returns once it runs. */
    static UnityBridgeActivity startBackend(AndroidHost host) {
        UnityBridgeActivity activity = host.launch();
        UnityBridge.startBackendService(activity);
        // The pump runs the main looper so the requested service start has happened when the
        // activity is returned.
        host.pump();
        return activity;
    }

    /**
     * Watches what the dispatcher hands to one of the backend's threads: every message for the
     * thread id is copied to the list returned and then handled by the thread as before.
     */
    @SuppressWarnings("unchecked")
    static List<Message> tap(AndroidHost host, int threadId) throws ReflectiveOperationException {
        // threadsHandlers maps thread ids to handlers. Replacing an entry redirects later lookups
        // to the wrapper; messages sent earlier are not seen.
        Field field = MainService.class.getDeclaredField("threadsHandlers");
        field.setAccessible(true);
        Map<Integer, Handler> handlers = (Map<Integer, Handler>) field.get(host.service(MainService.class));
        Handler thread = handlers.get(threadId);
        List<Message> seen = new CopyOnWriteArrayList<>();
        // The wrapper uses the original thread's looper, so messages are still handled on that
        // thread.
        handlers.put(threadId, new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is stored because the looper recycles the original Message once it is
                // handled.
                seen.add(Message.obtain(msg));
                thread.handleMessage(msg);
            }
        });
        return seen;
    }

    /** The handler of the running backend's message dispatcher. */
    static Handler dispatcher(AndroidHost host) throws ReflectiveOperationException {
        Field field = MainService.class.getDeclaredField("interMsgDispatcher");
        field.setAccessible(true);
        return ((pl.dranotra.dranotra.core.InterMsgDispatcher) field.get(host.service(MainService.class))).getHandler();
    }
}
