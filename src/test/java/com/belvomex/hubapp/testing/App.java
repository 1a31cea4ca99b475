package com.belvomex.hubapp.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.belvomex.hubapp.AppService;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The app as a user drives it under Robolectric (PAUSED looper): a task of activities that start,
 * finish and return results to each other as on a device (startIntentSenderForResult too), the services the app starts (run for
 * real, one instance per class) and AppService while some screen is bound to it. Each {@link
 * #idle()} round runs the started services, then the main looper with its clock moved on by the
 * real time gone by (so the app's delayed messages fire), then the activity changes that brought.
 * Background threads (Volley, AsyncTask, replication, pull service) run for real; {@link
 * #waitFor} repeats rounds until a condition holds.
 */
public final class App {
    public static final long TIMEOUT_SECONDS = 60;

    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadowApp = shadowOf(mApplication);
    /** The task, top first. */
    private final LinkedList<Screen> mTask = new LinkedList<Screen>();
    private final Map<Class<?>, ServiceController<? extends Service>> mServices =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private ServiceController<AppService> mAppService;
    private final Activity mAnyActivity = Robolectric.buildActivity(Activity.class).get();
    /**
     * Other apps' answers (a gallery's picked image...) to implicit intents, by action, and
     * screens played by a test, by activity class name.
     */
    private final Map<String, Function<Intent, Intent>> mAnswers = new HashMap<String, Function<Intent, Intent>>();
    private long mLastIdle;

    public App() {
        useJvmTls();
    }

    /**
     * HubApplication's Parse.initialize makes Android's SSLCertificateSocketFactory the default
     * for HttpsURLConnection (Volley, replication); it can't make sockets on this JVM, so the
     * JVM's own, which trusts the stand-ins' certificate, is put back.
     */
    public static void useJvmTls() {
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        boolean stopped;
        /** The last startIntentSenderForResult of this screen that has been answered. */
        ShadowActivity.IntentSenderRequest senderRequest;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * An object of the app's Dagger graph, e.g. its Session, for classes the graph injects
     * (HubModule's injects list) or provides.
     */
    public static <T> T fromGraph(Class<T> type) {
        try {
            java.lang.reflect.Field field = HubApplication.class.getDeclaredField("mObjectGraph");
            field.setAccessible(true);
            return ((dagger.ObjectGraph) field.get(RuntimeEnvironment.getApplication())).get(type);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the app from the launcher (MainActivity) and returns the screen that stays open. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(mApplication, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(intent);
    }

    /** Starts an activity over the current top, as startActivity would, and settles. */
    public Activity start(Intent intent) {
        push(intent, -1);
        idle();
        return top();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return mTask.isEmpty() ? null : (T) mTask.getFirst().controller.get();
    }

    /** The top activity once it is of this class (waiting for it as the app gets there). */
    public <T extends Activity> T waitForScreen(final Class<T> screen) {
        return waitFor("screen " + screen.getSimpleName() + " (top is " + describeTop() + ")",
                new Supplier<T>() {
                    @Override
                    public T get() {
                        Activity top = top();
                        return screen.isInstance(top) ? screen.cast(top) : null;
                    }
                });
    }

    /**
     * Another app (gallery, camera...) that answers intents of this action as its user would:
     * RESULT_OK with this data, back to the screen that asked.
     */
    public void answer(String action, final Intent result) {
        answer(action, request -> result);
    }

    /**
     * Answers intents of this action, or for the activity of this class name, with RESULT_OK and
     * the data made from the request, in place of starting it.
     */
    public void answer(String actionOrActivity, Function<Intent, Intent> result) {
        mAnswers.put(actionOrActivity, result);
    }

    /** Presses Back on the top screen. */
    public void back() {
        top().onBackPressed();
        idle();
    }

    /**
     * Repeats {@link #idle()} until the supplier gives a non-null value other than FALSE, and
     * returns it; fails after {@link #TIMEOUT_SECONDS}.
     */
    public <T> T waitFor(String what, Supplier<T> condition) {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS);
        while (true) {
            idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One round: started services, AppService binding, main looper, activity changes. */
    public void idle() {
        boolean changed = true;
        while (changed) {
            runStartedServices();
            bindAppService();
            long now = System.nanoTime();
            long elapsed = mLastIdle == 0 ? 0 : TimeUnit.NANOSECONDS.toMillis(now - mLastIdle);
            mLastIdle = now;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
            changed = settleActivities();
        }
    }

    /** Finishes every screen and stops every service (end of a test). */
    public void close() {
        for (Screen screen : new ArrayList<Screen>(mTask)) {
            destroy(screen);
        }
        mTask.clear();
        shadowOf(Looper.getMainLooper()).idle();
        bindAppService();
        for (ServiceController<? extends Service> service : mServices.values()) {
            service.destroy();
        }
        mServices.clear();
    }

    private String describeTop() {
        Activity top = top();
        return top == null ? "nothing" : top.getClass().getSimpleName();
    }

    private void push(Intent intent, int requestCode) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Screen screen : new ArrayList<Screen>(mTask)) {
                destroy(screen);
            }
            mTask.clear();
        } else if (!mTask.isEmpty()) {
            Screen below = mTask.getFirst();
            if (!below.controller.get().isFinishing()) {
                below.controller.pause().stop();
                below.stopped = true;
            }
        }
        Class<? extends Activity> screen = activityClass(intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
        mTask.addFirst(new Screen(controller, intent, requestCode));
        controller.setup();
    }

    /**
     * Starts what the app started, removes what finished (its result goes to the screen below),
     * and brings the new top back to the front. True if anything changed.
     */
    private boolean settleActivities() {
        boolean changed = false;
        // started, oldest first (the shadow hands out the latest first)
        List<Intent> started = new ArrayList<Intent>();
        List<Integer> codes = new ArrayList<Integer>();
        Intent next;
        while ((next = mShadowApp.getNextStartedActivity()) != null) {
            started.add(0, next);
            // the two lists grow together; any activity's shadow reads the shared one
            ShadowActivity.IntentForResult forResult = shadowOf(mAnyActivity).getNextStartedActivityForResult();
            codes.add(0, forResult != null ? forResult.requestCode : senderRequestCode());
        }
        for (int i = 0; i < started.size(); i++) {
            ComponentName component = started.get(i).getComponent();
            Function<Intent, Intent> answer = mAnswers.get(
                    component == null ? started.get(i).getAction() : component.getClassName());
            if (component == null || answer != null) {
                if (answer == null) {
                    throw new AssertionError("no app answers " + started.get(i));
                }
                shadowOf((Activity) top()).receiveResult(started.get(i), Activity.RESULT_OK,
                        answer.apply(started.get(i)));
            } else {
                push(started.get(i), codes.get(i));
            }
            changed = true;
        }

        for (Screen screen : new ArrayList<Screen>(mTask)) {
            if (screen.controller.get().isFinishing()) {
                boolean wasTop = screen == mTask.getFirst();
                mTask.remove(screen);
                destroy(screen);
                changed = true;
                if (wasTop && !mTask.isEmpty()) {
                    Screen below = mTask.getFirst();
                    if (screen.requestCode >= 0) {
                        shadowOf(below.controller.get()).receiveResult(screen.intent,
                                shadowOf(screen.controller.get()).getResultCode(),
                                shadowOf(screen.controller.get()).getResultIntent());
                    }
                }
            }
        }

        if (!mTask.isEmpty() && mTask.getFirst().stopped) {
            Screen top = mTask.getFirst();
            top.stopped = false;
            top.controller.restart().resume();
            changed = true;
        }
        return changed;
    }

    /**
     * The request code of a screen's new startIntentSenderForResult (the activity it started
     * answers it, like one started for a result), or -1.
     */
    private int senderRequestCode() {
        for (Screen screen : mTask) {
            ShadowActivity.IntentSenderRequest request =
                    shadowOf(screen.controller.get()).getLastIntentSenderRequest();
            if (request != null && request != screen.senderRequest) {
                screen.senderRequest = request;
                return request.requestCode;
            }
        }
        return -1;
    }

    private void destroy(Screen screen) {
        Activity activity = screen.controller.get();
        if (!activity.isDestroyed()) {
            if (!screen.stopped) {
                screen.controller.pause().stop();
            }
            screen.controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no activity for " + intent, e);
        }
    }

    /** Runs each startService intent on the one live instance of its service. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = mShadowApp.getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            Class<? extends Service> cls = serviceClass(intent);
            if (cls == AppService.class) {
                // bindService lists its intent too; AppService is only ever bound
                continue;
            }
            ServiceController<? extends Service> controller = mServices.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                mServices.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** AppService lives while some screen is bound to it, as a bound-only service does. */
    private void bindAppService() {
        boolean wanted = !mShadowApp.getBoundServiceConnections().isEmpty();
        if (wanted && mAppService == null) {
            Intent intent = new Intent(mApplication, AppService.class);
            mAppService = Robolectric.buildService(AppService.class, intent).create();
            IBinder binder = mAppService.get().onBind(intent);
            // connections are answered from the main looper, with this binder
            mShadowApp.setComponentNameAndServiceForBindService(
                    new ComponentName(mApplication, AppService.class), binder);
        } else if (!wanted && mAppService != null) {
            mAppService.get().onUnbind(new Intent(mApplication, AppService.class));
            mAppService.destroy();
            mAppService = null;
            mShadowApp.setComponentNameAndServiceForBindService(null, null);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no service for " + intent, e);
        }
    }
}
