package start;

import android.app.Activity;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The device's part of Activity.finishAffinity, which Robolectric takes for a plain finish: the
 * activity is noted, so that the Device finishes the activities below it in its task as well (the
 * app's activities share one affinity).
 */
@Implements(Activity.class)
public class DeviceActivity extends ShadowActivity {
    static final Set<Activity> finishedAffinity = Collections.newSetFromMap(new WeakHashMap<>());

    @RealObject private Activity activity;

    @Implementation
    protected void finishAffinity() {
        super.finishAffinity();
        finishedAffinity.add(activity);
    }
}
