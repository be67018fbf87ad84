/*
 * Acts as the Android system for the app under Robolectric. The constructor resets the app's
 * static singletons and web-package storage, then creates the content providers the manifest
 * declares. start builds an activity through an ActivityController and records it. run, await and
 * settle advance the main looper and then reconcile: intents started for the app's own package are
 * opened, others go to external, and finished activities pass their result to the activity below
 * them and are destroyed. opened is kept oldest first, so top is the newest unfinished activity,
 * and resumed tracks which one holds the resumed state. Helpers on top script common starts and
 * user actions.
 */
package com.brivatia.pgymanager;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivatia.nohttp.request.HttpRequestUtils;
import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.activity.MainWebViewActivity;
import com.brivatia.pgymanager.application.AppHelper;
import com.brivatia.pgymanager.util.FileUtils;
import com.brivatia.pgymanager.util.SPUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.bridge.JsBridge;
import app.dialog.CaptchaDialog;
import app.util.TokenManager;
import app.util.WebPackageManager;
import quicklogin.LoginSdkHelper;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: starts the launcher activity that the
 * manifest names, runs the main looper, and brings up each activity the app starts, as the system
 * would. Finished activities are destroyed.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static, so it outlives each AppHost in the JVM: the first host copies Robolectric's external
     * storage dirs here, and later hosts put that copy back.
     */
    private static List<File> storage;

    /**
     * Each test is a new process: singletons that one test's app left in the shared class loader
     * start over.
     */
    public AppHost() {
        AppHelper.initialized = false;
        LoginSdkHelper.getInstance().authHelper = null;
        HttpRequestUtils.initialize(null);
        // One device for all tests of this JVM: the app keeps its storage paths in static fields,
        // set when their classes load. A fresh install: nothing of the app's on that storage.
        useDeviceStorage();
        // Deletes the web package directory, so each test begins with no package on storage.
        FileUtils.deleteAllFile(new File(WebPackageManager.baseDir));
        // These WebPackageManager flags are static; each test sets them to the same starting
        // values instead of seeing what an earlier test left.
        WebPackageManager.pendingUpdate = false;
        WebPackageManager.webReady = true;
        WebPackageManager.foreground = false;
        WebPackageManager.needUnzip = false;
        com.brivatia.pgymanager.application.PgymanagerApplication.clearTem_pgymgr_auth();
        // Providers start last, after storage and singletons are reset, so their creation sees the
        // fresh state.
        startProviders();
    }

    /** Android creates the providers the manifest declares when the process starts. */
    @SuppressWarnings("unchecked")
    private void startProviders() {
        try {
            // GET_PROVIDERS fills info.providers from the manifest; each provider is built from
            // its class name and created with its ProviderInfo.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                try {
                    Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
                } catch (IllegalStateException startedBefore) {
                    // a library whose state outlives one test in this JVM (ML Kit's context)
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // An unknown package or a missing provider class means the test setup itself is
            // broken, so it fails at once as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
    /**
     * Controllers of activities not yet destroyed, in start order; list order stands for the back
     * stack, which top and deliverResult rely on.
     */
    public final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Simple class names of every activity started, never trimmed, so a test can check that a
     * screen was passed through even after it closed.
     */
    public final List<String> history = new ArrayList<>();
    /**
     * Every intent opened in the app's package, in order, including intents of screens already
     * destroyed.
     */
    public final List<Intent> intents = new ArrayList<>();
    /** Intents the app handed to other apps (the browser, the dialer, settings, a chooser). */
    public final List<Intent> external = new ArrayList<>();
    /**
     * The activity holding the resumed state, or null once it was paused on finishing; start
     * pauses it and settle resumes the new top.
     */
    private Activity resumed;

    /** The first intent with this action that the app handed to another app, or null. */
    public Intent external(String action) {
        for (Intent intent : external) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void useDeviceStorage() {
        try {
            // Robolectric keeps the external storage dirs in a private static list; reflection
            // returns that live list so its contents can be replaced in place.
            java.lang.reflect.Field field = ShadowEnvironment.class.getDeclaredField("externalDirs");
            field.setAccessible(true);
            List<File> dirs = (List<File>) field.get(null);
            app.getExternalFilesDir(null);
            // Only the first host of the JVM copies the list; every later host restores that copy,
            // so the dirs match the paths the app's classes kept when they loaded.
            if (storage == null) {
                storage = new ArrayList<>(dirs);
            } else {
                dirs.clear();
                dirs.addAll(storage);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app from its MAIN/LAUNCHER intent. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    public Activity start(Intent intent) {
        try {
            // The intent must name a component: its class name is loaded directly, and an intent
            // with no component fails here.
            ComponentName component = intent.getComponent();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // The old top is paused only if it is still live; a finishing one is paused later, by
            // settle, when it is destroyed.
            if (resumed != null && !resumed.isFinishing()) {
                findController(resumed).pause();
            }
            // setup takes the activity through create, start and resume, so it is already resumed
            // when it becomes resumed here.
            controller.setup();
            opened.add(controller);
            history.add(type.getSimpleName());
            intents.add(intent);
            resumed = controller.get();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run for the given time, opening each activity started meanwhile. */
    public Activity run(Duration duration) {
        // Time moves in 100 ms steps with a settle after each, so an activity started midway is
        // opened before later delayed work runs. Since the loop goes on while done is below
        // duration, both 300 ms and 250 ms give three steps.
        Duration step = Duration.ofMillis(100);
        for (Duration done = Duration.ZERO; done.compareTo(duration) < 0; done = done.plus(step)) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            settle();
        }
        return top();
    }

    /**
     * Waits in real time (for requests on other threads) until the condition holds, running the
     * main looper meanwhile; fails after the timeout.
     */
    public Activity await(java.util.function.BooleanSupplier condition, long seconds) {
        // The deadline uses the wall clock; each pass sleeps 20 ms so work on other threads can
        // move on, then advances the looper by 20 ms and settles.
        long end = System.currentTimeMillis() + seconds * 1000;
        // The condition is checked before any wait, so one that already holds returns at once
        // without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The top activity goes into the failure message to show which screen the flow
                // stopped on.
                throw new AssertionError("timed out; on top: " + top());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
        }
        return top();
    }

    /** Runs what is due now, opens started activities and destroys finished ones. */
    public Activity settle() {
        // At most 50 rounds: a round that opens nothing and destroys nothing ends the loop, so
        // chains of starts and finishes resolve, while activities that keep starting each other
        // cannot hang the test.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric hands the started intents back last first: open them in their order.
            List<Intent> started = new ArrayList<>();
            // Drains every intent started since the last round; prepending each one turns the
            // last-first order back into start order.
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                started.add(0, next);
            }
            boolean changed = false;
            for (Intent next : started) {
                // Only intents naming a component in the app's own package are opened; implicit
                // intents and other apps' components are recorded as external.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(next);
                    changed = true;
                } else {
                    external.add(next);
                }
            }
            // Iterates a copy, since finished controllers are removed from opened inside the loop.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(opened)) {
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    // The result goes out before destroy and removal, while the finished activity
                    // is still in opened, because deliverResult finds its caller by position.
                    deliverResult(controller.get());
                    if (controller.get() == resumed) {
                        controller.pause();
                        resumed = null;
                    }
                    controller.stop().destroy();
                    opened.remove(controller);
                    changed = true;
                }
            }
            Activity top = top();
            // After removals the newest unfinished activity is resumed if it isn't already, as
            // happens when the screen above it closes.
            if (top != null && top != resumed) {
                findController(top).resume();
                resumed = top;
            }
            if (!changed) {
                break;
            }
        }
        return top();
    }

    /** A finished activity's result goes to the activity that started it for a result. */
    private void deliverResult(Activity finished) {
        // The caller is taken to be the controller just below in opened; index 0 has none. A
        // finish with no result intent and RESULT_CANCELED delivers nothing.
        int index = opened.indexOf(findController(finished));
        if (index > 0 && (shadowOf(finished).getResultIntent() != null || shadowOf(finished).getResultCode() != Activity.RESULT_CANCELED)) {
            try {
                // receiveResult matches the finished activity's intent against the caller's
                // requests for a result and throws when there is none, which the catch absorbs.
                shadowOf(opened.get(index - 1).get()).receiveResult(finished.getIntent(),
                        shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without asking for a result
            }
        }
    }

    /**
     * Matches by identity; an activity not opened through this host is an error.
     */
    private ActivityController<? extends Activity> findController(Activity activity) {
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalStateException("not opened here: " + activity);
    }

    public Activity top() {
        // Scans from the newest down, skipping activities that are finishing; null when none is
        // left or all are finishing.
        for (int i = opened.size() - 1; i >= 0; i--) {
            Activity activity = opened.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * The system's permission dialog over the screen that asked: the user grants or denies it, and
     * the answer goes back to that screen.
     */
    public Activity answerPermissionRequest(boolean grant) {
        // Waits until a permission request shows on the top activity, which then counts as the
        // screen that asked.
        Activity asking = await(() -> top() != null && shadowOf(top()).getLastRequestedPermission() != null, 5);
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so granting needs no
        // fill; denying fills every slot with PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // Granting also records the permissions with the app, so later permission checks pass
            // as well as the callback.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Returns once the asking screen is no longer on top; a screen that stays on top after the
        // answer makes this time out.
        return await(() -> top() != asking, 5);
    }

    /** A later start (not the first): from the launcher to the login screen, consenting there. */
    public LoginActivity openLoginAndConsent() {
        SPUtils.putBoolean("first_login", false, app);
        launch();
        LoginActivity login = (LoginActivity) await(() -> top() instanceof LoginActivity, 5);
        // Consent is given through the agree button of the login screen's policy dialog.
        login.policyDialog.getContentView().findViewById(R.id.agree).performClick();
        return login;
    }

    /** A later start with consent given and a saved login: the launcher leads to the main page. */
    public MainWebViewActivity openMainPage() {
        SPUtils.putBoolean("first_login", false, app);
        SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, app);
        // Run directly because consent is already stored, so initialisation happens before launch,
        // as at a later start.
        AppHelper.checkPolicyAndInitAll(app);
        // Tokens issued by the test server and saved, so the launch finds a signed-in user.
        TokenManager.getInstance().parseAndSaveTokens(StubServer.start().issueTokens("demo"));
        launch();
        // A longer timeout than for screens reached directly, since the launcher passes through
        // other screens first.
        return (MainWebViewActivity) await(() -> top() instanceof MainWebViewActivity, 10);
    }

    /**
     * The user leaves the app and the system ends its process, then a later start from the
     * launcher: the process state the web package keeps starts over.
     */
    public Activity restart() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(opened)) {
            controller.get().finish();
        }
        // settle delivers results and destroys every finished screen before the package check.
        settle();
        // The main page's exit moves a downloaded web package into place: let that finish.
        await(() -> WebPackageManager.webReady && !new File(WebPackageManager.mobileZipDir).exists(), 5);
        // Cleared after the wait, so the next launch does not see an update pending.
        WebPackageManager.pendingUpdate = false;
        return launch();
    }

    /** The older screens' start: a signed-in account, stored as their login stored it. */
    public void signIn(String account) {
        // The account is stored under the key the older screens read, next to tokens from the test
        // server.
        SPUtils.putString("account_usr", account, app);
        TokenManager.getInstance().parseAndSaveTokens(StubServer.start().issueTokens(account));
    }

    /** Closes every opened screen; answers still on their way in the older screens' queue are dropped. */
    public void closeAll() {
        // The predicate accepts every request, so the whole queue is cancelled before the screens
        // finish.
        com.brivatia.pgymanager.application.PgymanagerApplication.getRequestQueue().cancelAll(request -> true);
        for (ActivityController<? extends Activity> controller : new ArrayList<>(opened)) {
            controller.get().finish();
        }
        settle();
    }

    /** Whether the action ends the process (System.exit), which is kept from ending the tests. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Turns System.exit into an exception that unwinds out of the action; the status
                // goes into the message.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException exit) {
            return true;
        } finally {
            // Restored in finally, on return or exception alike.
            System.setSecurityManager(before);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The captcha page's part: it passes the user and reports its token through the bridge. */
    public static void passCaptcha(CaptchaDialog captcha) {
        // Looks up the bridge object registered on the captcha's web view under messageHandlers
        // and calls its success callback directly with a JSON token.
        JsBridge page = (JsBridge) shadowOf(captcha.webView).getJavascriptInterface("messageHandlers");
        page.AliyunCaptchaSuccess("{\"val\":\"captcha-passed\"}");
    }

    /** The text of every visible TextView (buttons and fields included) of the activity's window. */
    public static List<String> visibleText(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint; when both are empty nothing is added.
            CharSequence value = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (value != null && value.length() > 0) {
                texts.add(value.toString());
            }
        }
        // Children are visited in index order, depth first, so texts come out in layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
