package stub.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.firebase.FirebaseApp;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Stands in for the device's FirebaseInitProvider step: on a device the manifest's content provider
 * (com.google.firebase.provider.FirebaseInitProvider) runs FirebaseApp.initializeApp(context) before
 * Application.onCreate, from the app's resources (google_app_id and the rest). Robolectric installs
 * no manifest providers, so the default app is initialised the same way on the first
 * FirebaseApp.getInstance(), and the real getInstance() then answers. Host side only (tests and the
 * start, through robolectric.properties); needs com.google.firebase in instrumentedPackages.
 */
@Implements(className = "com.google.firebase.FirebaseApp", isInAndroidSdk = false)
public class ShadowFirebaseApp {
    @Implementation
    protected static FirebaseApp getInstance() {
        synchronized (ShadowFirebaseApp.class) {
            if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
                FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
            }
        }
        return reflector(FirebaseAppReflector.class).getInstance();
    }

    @ForType(FirebaseApp.class)
    interface FirebaseAppReflector {
        @Static
        @Direct
        FirebaseApp getInstance();
    }
}
