package start;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

/**
 * The device's service manager for the app's own services, which Robolectric only records: a
 * started or bound service of the app is created, gets onStartCommand / onBind for real on the main
 * thread (later, as the system does), bound connections get the service's own binder, and the
 * service is destroyed once it is neither started nor bound. Services of other packages are left
 * to Robolectric's recording. Receivers peeking at a service get its binder ({@link Receivers}).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class DeviceServices extends ShadowContextImpl {
    private static final class Running {
        final ServiceController<? extends Service> controller;
        final Map<Intent.FilterComparison, IBinder> binders = new LinkedHashMap<>();
        final Set<ServiceConnection> connections = new HashSet<>();
        boolean started;
        int lastStartId;

        Running(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    private static final Map<ComponentName, Running> running = new LinkedHashMap<>();
    /** Connections bound without BIND_AUTO_CREATE to a service not running yet. */
    private static final Map<ServiceConnection, Intent> waiting = new LinkedHashMap<>();
    /** Connections whose bind is posted and not yet done: an unbind before then cancels it. */
    private static final Set<ServiceConnection> pending = new HashSet<>();
    /** Services whose start is posted and not yet done: a stop before then still stops them. */
    private static final Set<ComponentName> starting = new HashSet<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /** A service's lifecycle call is running (Robolectric's controllers run the looper meanwhile). */
    private static boolean busy;

    /** Later on the main thread, as the system does it; one service call at a time. */
    private static void post(Runnable r) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (busy) {
                    main.postDelayed(this, 1);
                    return;
                }
                busy = true;
                try {
                    r.run();
                } finally {
                    busy = false;
                }
            }
        });
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        ComponentName cn = appService(intent);
        if (cn == null) return super.startService(intent);
        Intent copy = new Intent(intent).setComponent(cn);
        starting.add(cn);
        post(() -> {
            starting.remove(cn);
            start(cn, copy);
        });
        return cn;
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        ComponentName cn = appService(intent);
        if (cn == null) return super.stopService(intent);
        if (running.get(cn) == null && !starting.contains(cn)) return false;
        post(() -> {
            Running r = running.get(cn);
            if (r == null) return;
            r.started = false;
            destroyIfUnused(cn);
        });
        return true;
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName cn = appService(intent);
        if (cn == null) return super.bindService(intent, connection, flags);
        return bind(cn, new Intent(intent).setComponent(cn), connection, flags, main::post);
    }

    @Implementation
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        ComponentName cn = appService(intent);
        if (cn == null) return super.bindService(intent, flags, executor, connection);
        return bind(cn, new Intent(intent).setComponent(cn), connection, flags, executor);
    }

    @Implementation
    protected boolean bindServiceAsUser(Intent intent, ServiceConnection connection, int flags, UserHandle user) {
        return bindService(intent, connection, flags);
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        if (waiting.remove(connection) != null || pending.remove(connection)) return;
        for (Map.Entry<ComponentName, Running> e : running.entrySet()) {
            Running r = e.getValue();
            if (r.connections.remove(connection)) {
                if (r.connections.isEmpty()) {
                    for (Intent.FilterComparison f : r.binders.keySet()) r.controller.get().onUnbind(f.getIntent());
                    r.binders.clear();
                    ComponentName cn = e.getKey();
                    post(() -> destroyIfUnused(cn));
                }
                return;
            }
        }
        super.unbindService(connection);
    }

    /** Services that stopped themselves (stopSelf) go, as on the device, once nothing binds them. */
    static void pollStopped() {
        for (Map.Entry<ComponentName, Running> e : new ArrayList<>(running.entrySet())) {
            ShadowService s = Shadow.extract(e.getValue().controller.get());
            if (e.getValue().started && s.isStoppedBySelf()) {
                e.getValue().started = false;
                destroyIfUnused(e.getKey());
            }
        }
    }

    /** A new device: no service of an earlier one (an earlier test's) is running or bound. */
    static void startFresh() {
        running.clear();
        waiting.clear();
        pending.clear();
        starting.clear();
        busy = false;
    }

    static List<Service> runningServices() {
        List<Service> list = new ArrayList<>();
        for (Running r : running.values()) list.add(r.controller.get());
        return list;
    }

    private static boolean bind(ComponentName cn, Intent intent, ServiceConnection connection, int flags, Executor executor) {
        pending.add(connection);
        post(() -> {
            if (!pending.remove(connection)) return;
            Running r = running.get(cn);
            if (r == null) {
                if ((flags & Context.BIND_AUTO_CREATE) == 0) {
                    waiting.put(connection, intent);
                    return;
                }
                r = create(cn, intent);
            }
            connect(r, cn, intent, connection, executor);
        });
        return true;
    }

    private static void connect(Running r, ComponentName cn, Intent intent, ServiceConnection connection, Executor executor) {
        Intent.FilterComparison key = new Intent.FilterComparison(intent);
        IBinder binder = r.binders.get(key);
        if (binder == null && !r.binders.containsKey(key)) {
            binder = r.controller.get().onBind(intent);
            r.binders.put(key, binder);
        }
        r.connections.add(connection);
        IBinder b = binder;
        executor.execute(() -> {
            if (b != null) connection.onServiceConnected(cn, b);
            else connection.onNullBinding(cn);
        });
    }

    private static void start(ComponentName cn, Intent intent) {
        Running r = running.get(cn);
        if (r == null) r = create(cn, intent);
        r.started = true;
        r.controller.withIntent(intent).startCommand(0, ++r.lastStartId);
    }

    @SuppressWarnings("unchecked")
    private static Running create(ComponentName cn, Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(cn.getClassName(), true, RuntimeEnvironment.getApplication().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No service class " + cn, e);
        }
        System.out.println("device: creating service " + cn.getShortClassName());
        Running r;
        try {
            r = new Running(Robolectric.buildService(cls, intent).create());
        } catch (RuntimeException | Error e) {
            System.out.println("device: service " + cn.getShortClassName() + " failed in onCreate: " + e);
            throw e;
        }
        running.put(cn, r);
        for (Map.Entry<ServiceConnection, Intent> w : new ArrayList<>(waiting.entrySet())) {
            if (cn.equals(w.getValue().getComponent())) {
                waiting.remove(w.getKey());
                connect(r, cn, w.getValue(), w.getKey(), main::post);
            }
        }
        return r;
    }

    private static void destroyIfUnused(ComponentName cn) {
        Running r = running.get(cn);
        if (r == null || r.started || !r.connections.isEmpty()) return;
        running.remove(cn);
        System.out.println("device: destroying service " + cn.getShortClassName());
        r.controller.destroy();
    }

    /**
     * BroadcastReceiver.peekService as the system answers it: the binder that the app's running
     * service gave for that intent when it was bound, or null.
     */
    @Implements(BroadcastReceiver.class)
    public static class Receivers extends ShadowBroadcastReceiver {
        @Implementation
        protected IBinder peekService(Context context, Intent service) {
            ComponentName cn = appService(service);
            Running r = cn == null ? null : running.get(cn);
            return r == null ? null : r.binders.get(new Intent.FilterComparison(new Intent(service).setComponent(cn)));
        }
    }

    /** The app's own service the intent names, or null for a service of another package. */
    private static ComponentName appService(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            if (ri == null || ri.serviceInfo == null) return null;
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        return app.getPackageName().equals(cn.getPackageName()) ? cn : null;
    }
}
