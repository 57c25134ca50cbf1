package pl.dranotra.dranotra;

import pl.dranotra.dranotra.core.UnityBridge;
import pl.dranotra.dranotra.core.UnityBridgeActivity;
import pl.dranotra.host.AndroidHost;

/** Starts the app as Android and Unity do. */
final class TestApp {

    private TestApp() {
    }

    /** Launches the app and has Unity start the full backend; returns once it runs. */
    static UnityBridgeActivity startBackend(AndroidHost host) {
        UnityBridgeActivity activity = host.launch();
        UnityBridge.startBackendService(activity);
        host.pump();
        return activity;
    }
}
