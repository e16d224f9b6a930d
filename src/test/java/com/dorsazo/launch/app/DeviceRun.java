/*
 * Runs the whole app the way a device would, with its main looper driven in 200 ms ticks.
 * Device.onCreate first builds a fresh copy of the data folder and applies the leading steps. It
 * then registers the other apps and bound services and brings up a Wi-Fi model before the app's
 * own onCreate. run() replays steps.txt; on each tick it wakes the app's loop threads and moves
 * the radio model on. It also turns queued activity and service starts into a simulated back stack
 * and running services, and prints and draws the screen when its texts change. Focus changes are
 * written as ActivityManager lines to a device log file under the app's magicshell dir. Radio and
 * setup state lives in static fields, filled before the test instance exists; the stack and screen
 * state is per instance.
 */
package com.dorsazo.launch.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import ashy.earl.magicshell.MagicShellService;
import ashy.earl.opengltest.service.ScreenTestService;

import com.brabeza.debug.shell.RemoteShellTest;
import com.dorsazo.backend.HttpBackend;
import com.dorsazo.launch.server.LaunchService;
import com.dorsazo.player.server.PlayerService;
import com.dorsazo.player.server.PlayerServiceNew;
import com.dorsazo.server.app.ServerAppStandIn;
import com.dorsazo.server.app.ServerStandIn;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * The program's start: runs the app the way the device runs it, with Robolectric as the host and
 * the device's other apps stood in for by stubs/. Not a test (surefire's default names skip it):
 * mvn -B test -Dtest=DeviceRun -Dsurefire.failIfNoSpecifiedTests=false [-Dstubs.data=DIR] [-Ddevice.seconds=N]
 * The data folder is copied to target/device-data, which the stand-ins read; its steps.txt lists
 * what a user or another app does and when. Screens are printed and drawn to target/device-screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceRun.Device.class, sdk = 35, qualifiers = "w1920dp-h1080dp-land-mdpi",
    shadows = {DeviceRun.DeviceLog.class, DeviceRun.Radio.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRun {
    // Working copy of the data folder: copyData wipes and refills it each run, and write and
    // restore steps change it, not the source folder.
    private static final File DATA = new File("target/device-data");
    // Where the screen PNGs go, named by sequence number and run second; wiped together with DATA
    // at the start of a run.
    private static final File SCREENS = new File("target/device-screens");
    // Length of one clock step in runUntil; step times are whole seconds, so each second takes
    // five ticks.
    private static final long TICK_MS = 200;

    // Set only when the data folder holds server/, so the reload step needs that folder.
    private static ServerAppStandIn sServer;
    // Started in Device.onCreate and stopped at the end of run().
    private static HttpBackend sBackend;
    // Parsed step lines, each split on whitespace as [seconds, action, arguments...]; the leading
    // 0 s install and write steps are removed before run() walks the list.
    private static List<String[]> sSteps;

    /** The app with what the host gives it before its own start: other apps, a booted system. */
    public static class Device extends DorsazoApp {
        /**
         * The order matters: data is copied and the pre-start steps applied before anything reads
         * DATA. Then the backend, log and radio come up, and packages and bound services are
         * registered so the app's binds resolve. Only then does DorsazoApp.onCreate run. A failure
         * while copying, reading steps or starting the backend is rethrown unchecked, so the run
         * fails at its start.
         */
        @Override
        public void onCreate() {
            try {
                copyData(source());
                sSteps = readSteps();
                // What the device holds before the app starts: steps at 0 s that install or write.
                while (!sSteps.isEmpty() && sSteps.get(0)[0].equals("0")
                        && sSteps.get(0)[1].matches("install|write")) {
                    // The loop stops at the first step that is not a 0 s install or write, so such
                    // steps take effect before start only when they lead the file; any later ones
                    // run in run().
                    String[] step = sSteps.remove(0);
                    if (step[1].equals("install")) {
                        installApp(step[2], step.length > 3 ? step[3] : null);
                    } else {
                        writeData(step);
                    }
                }
                sBackend = HttpBackend.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Robolectric's log goes to stdout with every tag loggable at DEBUG, so the app's log
            // lines appear interleaved with the [host] lines.
            ShadowLog.stream = System.out;
            ShadowLog.setLoggable("all", android.util.Log.DEBUG);
            // Set before the app starts, so code that reads sys.boot_completed sees a booted
            // system.
            ShadowSystemProperties.override("sys.boot_completed", "1");
            // Reads wifi.json and may join a saved network now, with tell false, so no broadcasts
            // are sent before the app has receivers.
            bootRadio();
            // A data folder without server/ is a device without the server app.
            if (new File(DATA, "server").isDirectory()) {
                sServer = ServerStandIn.install(this);
                // Listed with the bound services so startService skips a start of this component
                // instead of reporting it as another app's service.
                sInstalled.add(new ComponentName("com.dorsazo.server", "com.dorsazo.server.app.DorsazoServer"));
            }
            // Each service below is created once here, and its binder is what the app gets when it
            // binds that component.
            install("ashy.earl.magicshell", MagicShellService.class);
            install("com.dorsazo.player", PlayerService.class);
            install("com.dorsazo.player", PlayerServiceNew.class);
            install("ashy.earl.opengltest", ScreenTestService.class);
            super.onCreate();
        }

        /**
         * Registers the package if the package manager doesn't know it, creates the service and
         * takes its onBind binder, then tells Robolectric to hand that binder to a bind of an
         * intent naming the component.
         */
        private void install(String pkg, Class<? extends Service> cls) {
            ComponentName component = new ComponentName(pkg, cls.getName());
            try {
                getPackageManager().getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                installApp(pkg, null);
            }
            Intent intent = new Intent().setComponent(component);
            // The service is built and bound once, here; the app's later binds to this component
            // are answered with this binder.
            IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
            // Recorded so startService skips this component, which Robolectric also lists as
            // started once it is bound.
            sInstalled.add(component);
            System.out.println("[host] installed " + component.flattenToShortString());
        }
    }

    // Simulated back stack of the app's own activities, bottom first; only the last entry can be
    // resumed.
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    // Started services of the app keyed by class name, so a second start reuses the instance and
    // only calls onStartCommand again.
    private final Map<String, Service> mServices = new HashMap<>();
    /** The stand-ins, bound by the app (Robolectric lists a bound service as started too). */
    private static final List<ComponentName> sInstalled = new ArrayList<>();
    // True when the top of mStack has been paused and stopped by a covering activity or app; keeps
    // a pause or resume from being done twice.
    private boolean mTopStopped;
    /** The other app in front, if one is. */
    private String mExternal;
    // Texts of the last printed screen; a screen is printed and drawn only when its texts differ
    // from these.
    private String mLastScreen = "";
    // Count of distinct screens so far, the first part of each PNG name.
    private int mScreenCount;
    // Run time in ms, moved on only by runUntil in TICK_MS steps.
    private long mNow;
    /** The front activity as the device's ActivityManager logs it. */
    private ComponentName mFront;
    /** The app's process has ended (its crash handler's exit). */
    private boolean mExited;

    // Opens HOME, then for each step in file order moves the clock to the step's second and
    // performs it. runUntil never goes back, so a step listed after a later one runs as soon as it
    // is reached. After the last step, or after a crash step that ended the process, the clock
    // runs on to device.seconds (120 by default) or stays at the current time if that is later.
    @Test
    public void run() throws Exception {
        long end = Long.getLong("device.seconds", 120) * 1000;
        startActivity(homeIntent());
        for (String[] step : sSteps) {
            if (mExited) {
                break;
            }
            runUntil(Long.parseLong(step[0]) * 1000);
            // Prints the step without its seconds field: for the step "5 key BACK" the text after
            // "5 " is "key BACK".
            System.out.println("[step " + step[0] + "s] " + String.join(" ", step).substring(step[0].length() + 1));
            doStep(step);
        }
        runUntil(Math.max(end, mNow));
        sBackend.stop();
    }

    // The running application, cast to Device because the Config annotation names that class.
    private static Device app() {
        return (Device) org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Moves the clock on in ticks, starting what the app started and showing each new screen. */
    private void runUntil(long time) throws Exception {
        // From 0 to 5000 ms this runs 25 ticks; each idles the main looper 200 ms, then lets the
        // loop threads and the radio catch up before starts and the screen are read.
        while (mNow < time) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
            mNow += TICK_MS;
            wakeLoops();
            // A short real pause gives the interrupted loop threads time to run before their
            // effects are read.
            Thread.sleep(10);
            radio(mNow);
            takeStarted();
            showScreen();
        }
        // When no tick is needed, as for two steps at the same second, these still pick up and
        // show what the previous step started.
        takeStarted();
        showScreen();
    }

    // Drains Robolectric's queues of started activities and services and acts each one out. It
    // then drops services that stopped themselves and destroys activities that are finishing.
    // Last, it opens HOME when neither the app nor another app is in front. Each started activity
    // is shown before the next is taken, so a screen that is covered at once is still printed.
    private void takeStarted() throws IOException {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            startActivity(intent);
            showStarted();
        }
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            startService(intent);
        }
        // onDestroy is called here by hand, since nothing else drives these services' lifecycle.
        mServices.values().removeIf(service -> {
            if (shadowOf(service).isStoppedBySelf()) {
                System.out.println("[host] stopped " + service.getClass().getSimpleName());
                service.onDestroy();
                return true;
            }
            return false;
        });
        // Walks from the top down, so removing index i leaves the lower indexes valid for the rest
        // of the loop.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mStack.get(i);
            if (controller.get().isFinishing()) {
                System.out.println("[host] finished " + controller.get().getClass().getSimpleName());
                // Only the top is on screen, so only its removal needs a pause and stop first; a
                // finishing lower activity is just destroyed.
                if (i == mStack.size() - 1) {
                    toBackground();
                }
                mStack.remove(i).destroy();
                // The activity now on top resumes unless another app is in front.
                if (mExternal == null) {
                    toForeground();
                }
            }
        }
        // With no activity left, the system shows HOME again.
        if (mStack.isEmpty() && mExternal == null) {
            startActivity(homeIntent());
        }
    }

    /** What a started activity shows before the app opens anything over it. */
    private void showStarted() throws IOException {
        // Idles the main looper so the new activity's posted work runs before its screen is
        // captured.
        shadowOf(Looper.getMainLooper()).idle();
        showScreen();
    }

    // Resolves the HOME activity inside the app's own package, so HOME always brings back the app;
    // the manifest must declare a HOME activity for the resolve to succeed.
    private static Intent homeIntent() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app().getPackageName());
        ResolveInfo resolved = app().getPackageManager().resolveActivity(home, 0);
        return home.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
    }

    // The top of the simulated stack; callers need a non-empty stack.
    private ActivityController<? extends Activity> top() {
        return mStack.get(mStack.size() - 1);
    }

    /** The front activity of the app leaves the screen: another activity or app covers it. */
    private void toBackground() {
        // Does nothing when the top is already stopped, so covering it twice (another app, then an
        // activity) pauses and stops it once.
        if (!mStack.isEmpty() && !mTopStopped) {
            top().pause().stop();
            mTopStopped = true;
        }
    }

    // Resumes the top only if it was stopped, and reports it as the new front for the device log.
    private void toForeground() {
        if (!mStack.isEmpty() && mTopStopped) {
            top().restart().resume();
            mTopStopped = false;
            front(top().get().getComponentName());
        }
    }

    // Acts out an activity start as the system would. A start outside the app's package, or one
    // that resolves to nothing, puts a named other app in front and stops the top. An existing
    // instance with a non-standard launch mode, or a CLEAR_TOP start, is brought back by
    // destroying everything above it and delivering onNewIntent. Otherwise a new activity is built
    // and set up on top.
    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
            : intent.resolveActivity(app().getPackageManager());
        if (component != null) {
            // Shaped like the device's START line: an intent with only FLAG_ACTIVITY_NEW_TASK for
            // com.example.menu/.MainActivity gives "START u0 {flg=0x10000000
            // cmp=com.example.menu/.MainActivity} from uid " and the app's uid.
            deviceLog("system", 'I', "ActivityManager", "START u0 {flg=0x" + Integer.toHexString(intent.getFlags())
                + " cmp=" + component.flattenToShortString() + "} from uid " + app().getApplicationInfo().uid);
        }
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            // An unresolved intent is named by its own text, since it has no component.
            mExternal = component != null ? component.flattenToShortString() : String.valueOf(intent);
            System.out.println("[host] open app " + mExternal + " " + extras(intent));
            toBackground();
            // front() does nothing with null, so an unresolved start logs no focus change.
            front(component);
            return;
        }
        System.out.println("[host] start " + component.getShortClassName() + " " + extras(intent));
        mExternal = null;
        // Searches bottom up, so the lowest matching instance is the one reused, and everything
        // above it goes.
        for (int i = 0; i < mStack.size(); i++) {
            if (mStack.get(i).get().getClass().getName().equals(component.getClassName())
                    && singleTask(component, intent)) {
                // The current top leaves the screen only when it lies above the reused activity;
                // when the match is the top, it just gets the new intent.
                if (i < mStack.size() - 1) {
                    toBackground();
                }
                // The activities above the reused one are destroyed without a pause or stop of
                // their own; only the former top was stopped, just above.
                while (mStack.size() > i + 1) {
                    mStack.remove(mStack.size() - 1).destroy();
                }
                top().newIntent(intent);
                toForeground();
                return;
            }
        }
        try {
            Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(component.getClassName());
            toBackground();
            // setup() runs create, start, post-create, resume and visible, so the new top counts
            // as running and mTopStopped is cleared.
            mStack.add(Robolectric.buildActivity(cls, intent).setup());
            mTopStopped = false;
            front(component);
        } catch (ClassNotFoundException e) {
            // A component in the app's package without a class on the classpath leaves the stack
            // as it was.
            System.out.println("[host] no activity " + component.getClassName());
        }
    }

    // True for any launch mode other than standard, or when CLEAR_TOP is set; an activity the
    // package manager doesn't know counts as standard.
    private boolean singleTask(ComponentName component, Intent intent) {
        try {
            ActivityInfo info = app().getPackageManager().getActivityInfo(component, 0);
            return info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    // Drops starts of components registered by install, logs and drops starts for other packages
    // or without a component, and otherwise creates the service once and calls onStartCommand with
    // start id 1 on every start.
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (sInstalled.contains(component)) {
            return;
        }
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            System.out.println("[host] service of another app " + (component != null
                ? component.flattenToShortString() : intent.getAction()) + " " + extras(intent));
            return;
        }
        System.out.println("[host] service " + component.getShortClassName() + " " + extras(intent));
        try {
            Service service = mServices.get(component.getClassName());
            if (service == null) {
                service = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(component.getClassName()), intent).create().get();
                mServices.put(component.getClassName(), service);
            }
            service.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            System.out.println("[host] no service " + component.getClassName());
        }
    }

    /** Windows of covered activities (their own and their dialogs) share the activity's token. */
    private List<IBinder> covered() {
        List<IBinder> covered = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : mStack) {
            if (controller != top() || mTopStopped) {
                covered.add(controller.get().getWindow().getAttributes().token);
            }
        }
        return covered;
    }

    /** Prints the texts of every window shown (activities, dialogs, overlays) when they change. */
    private void showScreen() throws IOException {
        StringBuilder texts = new StringBuilder();
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        List<IBinder> covered = covered();
        if (mExternal != null) {
            texts.append("\n  [other app ").append(mExternal).append(']');
        }
        // A root is kept only when it is shown, has been laid out with a width, and its token
        // belongs to no covered activity.
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root.isShown() && root.getWidth() > 0
                    && !covered.contains(((WindowManager.LayoutParams) root.getLayoutParams()).token)) {
                roots.add(root);
                // Cuts the window name from its first slash through its last dot:
                // "Main/android.view.ViewRootImpl@5" becomes "Main/ViewRootImpl@5".
                texts.append("\n  [").append(name.replaceAll("/.*\\.", "/")).append("]");
                collectTexts(root, texts);
            }
        }
        // Unchanged texts mean no new screen, even if pixels changed, such as an image loading or
        // an animation.
        if (texts.toString().equals(mLastScreen)) {
            return;
        }
        mLastScreen = texts.toString();
        mScreenCount++;
        // The 7th distinct screen at 12400 ms is named 007-12s.png, since 12400 / 1000 is 12.
        String name = String.format("%03d-%ds.png", mScreenCount, mNow / 1000);
        System.out.println("[screen " + name + "]" + texts);
        android.util.DisplayMetrics display = app().getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            // Robolectric gives every window the whole display: a window that wraps its content
            // is measured to it and placed by its gravity, as the device's window manager does.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT || params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // A wrapped dimension is measured up to the display size, and the root is then
                // laid out at its measured size.
                root.measure(wrapSpec(params.width, display.widthPixels), wrapSpec(params.height, display.heightPixels));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            }
            android.graphics.Rect at = new android.graphics.Rect();
            // Gravity places the window's size within the display, shifted by its x and y; a
            // window the size of the display lands at 0,0.
            android.view.Gravity.apply(params.gravity, root.getWidth(), root.getHeight(),
                new android.graphics.Rect(0, 0, display.widthPixels, display.heightPixels), params.x, params.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        SCREENS.mkdirs();
        // The PNG is written at full quality; the quality value has no effect on PNG output.
        try (OutputStream out = new FileOutputStream(new File(SCREENS, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // A wrapped dimension may grow up to the display size; any other value, match parent or a
    // fixed size, is measured at exactly the display size.
    private static int wrapSpec(int size, int display) {
        return View.MeasureSpec.makeMeasureSpec(display,
            size == ViewGroup.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY);
    }

    // Appends each non-empty text in view order as a quoted string with line breaks turned to
    // spaces, plus a web view's URL; a view that is not VISIBLE hides its whole subtree.
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" \"").append(((TextView) view).getText().toString().replace('\n', ' ')).append('"');
        }
        if (view instanceof android.webkit.WebView) {
            texts.append(" [page ").append(((android.webkit.WebView) view).getUrl()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Steps, one a line: seconds from the start, an action, its arguments:
     * install PKG [ACTIVITY] | write FILE TEXT | restore FILE (from the folder given) | reload | home | start CLASS [k=v..] | key KEYCODE | click TEXT |
     * broadcast ACTION [k=v..] | service CLASS [k=v..] | launch ACTION_NAME JSON | shell COMMAND |
     * insert URI [k=v..] | query URI [k=v..] | setprop KEY VALUE | screentest KEY JSON | crash LOOP
     */
    private void doStep(String[] step) throws Exception {
        // A missing argument reads as "", so actions that need none work; swipe still reads
        // step[3] and step[4] directly.
        String arg = step.length > 2 ? step[2] : "";
        switch (step[1]) {
            case "install":
                installApp(arg, step.length > 3 ? step[3] : null);
                break;
            case "write":
                writeData(step);
                break;
            case "restore":
                // Brings a file back from the source folder, undoing earlier write steps to it in
                // the working copy.
                Files.copy(new File(source(), arg).toPath(), new File(DATA, arg).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
                break;
            case "reload":
                sServer.reload();
                break;
            case "home":
                // Shown at once so HOME's first screen is printed even if the app covers it before
                // the next tick.
                startActivity(homeIntent());
                showStarted();
                break;
            case "start":
                // Goes through the app's own startActivity, so the start is acted out at the next
                // takeStarted like any start the app makes itself.
                app().startActivity(withExtras(new Intent().setClassName(app(), arg)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), step, 3));
                break;
            case "key":
                // Keys go to the top activity of the stack, even while another app is in front.
                Activity front = top().get();
                int code = KeyEvent.keyCodeFromString(arg);
                front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "click":
                // The text after "click" may hold spaces: "click Save all" looks for a view
                // reading "Save all".
                System.out.println("[host] " + (click(findView(rest(step, 2))) ? "clicked" : "nothing to click"));
                break;
            case "broadcast":
                app().sendBroadcast(withExtras(new Intent(arg), step, 3));
                break;
            case "service":
                app().startService(withExtras(new Intent().setClassName(app(), arg), step, 3));
                break;
            case "launch":
                callLaunchService(arg, rest(step, 3));
                break;
            case "shell":
                shell(rest(step, 2));
                break;
            case "insert":
                android.content.ContentValues values = new android.content.ContentValues();
                for (int i = 3; i < step.length; i++) {
                    // Values are stored as strings, unlike withExtras, which turns whole numbers
                    // into ints; a pair without "=" fails on pair[1].
                    String[] pair = step[i].split("=", 2);
                    values.put(pair[0], pair[1]);
                }
                System.out.println("[host] inserted " + app().getContentResolver().insert(Uri.parse(arg), values));
                break;
            case "query":
                // As the app's own callers ask: key=VALUE pairs are the selection "key=? and ...".
                List<String> where = new ArrayList<>();
                List<String> whereArgs = new ArrayList<>();
                for (int i = 3; i < step.length; i++) {
                    where.add(step[i].split("=", 2)[0] + "=?");
                    whereArgs.add(step[i].split("=", 2)[1]);
                }
                // With no pairs the selection is null and the arguments array is empty.
                try (android.database.Cursor cursor = app().getContentResolver().query(Uri.parse(arg), null,
                         where.isEmpty() ? null : String.join(" and ", where), whereArgs.toArray(new String[0]), null)) {
                    System.out.println("[host] " + (cursor == null ? "no cursor" : cursor.getCount() + " rows"));
                    while (cursor != null && cursor.moveToNext()) {
                        StringBuilder row = new StringBuilder("[host] row");
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            // String.valueOf turns a null column value into the text "null".
                            row.append(' ').append(cursor.getColumnName(i)).append('=').append(String.valueOf(cursor.getString(i)).replace('\n', ' '));
                        }
                        System.out.println(row);
                    }
                }
                break;
            case "crash":
                crash(arg);
                break;
            case "setprop":
                // The value is every word after the key, joined by single spaces, so an empty
                // value is possible.
                setprop(arg, rest(step, 3));
                break;
            case "screentest":
                screenTest(arg, rest(step, 3));
                break;
            case "type":
                // Sets the text directly, with no key events, on the first view the name finds.
                View field = findView(arg);
                if (field instanceof TextView) {
                    ((TextView) field).setText(rest(step, 3));
                }
                System.out.println("[host] " + (field instanceof TextView ? "typed" : "nothing to type in"));
                break;
            case "swipe":
                // swipe X1 Y X2: a horizontal drag at height Y.
                swipe(Float.parseFloat(arg), Float.parseFloat(step[3]), Float.parseFloat(step[4]));
                break;
            default:
                System.out.println("[host] unknown step " + step[1]);
        }
    }

    /** Another app calls LaunchService.invokeInputEvent the way its binder proxy writes it. */
    private void callLaunchService(String actionName, String json) throws Exception {
        // Builds a new LaunchService on each call and sends one raw transaction to its binder, so
        // the request goes through the binder's own unmarshalling. The reply is not read, so a
        // result or exception written back goes unseen.
        IBinder binder = Robolectric.buildService(LaunchService.class).create().get().onBind(new Intent());
        Bundle bundle = new Bundle();
        bundle.putString("action_name", actionName);
        bundle.putString("params", json);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.dorsazo.launch.ipc.ILaunchService");
        data.writeInt(1);
        data.writeInt(1);
        data.writeBundle(bundle);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
        data.recycle();
        reply.recycle();
    }

    /** Connects to the remote shell, sends one command, prints the answer up to the prompt. */
    private void shell(String command) throws Exception {
        int port = SystemProperties.getInt("debug.remoteshell.port", 5959);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // Bounds each read on the socket to 50 ms, so a shell that stops writing doesn't hold
            // up the run for long.
            socket.setSoTimeout(50);
            String answer = RemoteShellTest.answer(socket, null) + RemoteShellTest.answer(socket, command);
            System.out.println("[shell] " + answer.replace("\n", "\n[shell] "));
        }
    }

    // Depth-first search that returns the first TextView whose whole text equals the string; a
    // view holding more text than that is not matched.
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An app of the device: installed with a launchable activity. */
    static void installApp(String pkg, String activity) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        shadowOf(app().getPackageManager()).installPackage(info);
        // Only the package is registered unless an activity is given; then the activity is added
        // and made to resolve for a MAIN/LAUNCHER intent of that package.
        if (activity != null) {
            ComponentName component = new ComponentName(pkg, activity);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(main, resolve);
        }
    }

    // write FILE TEXT: the text is the remaining words joined by single spaces, so runs of spaces
    // or tabs in the step collapse to one; FILE is relative to the working copy.
    private static void writeData(String[] step) throws IOException {
        Files.write(new File(DATA, step[2]).toPath(), rest(step, 3).getBytes(StandardCharsets.UTF_8));
    }

    // Each k=v from the given index becomes an extra, and a whole number with an optional minus
    // sign becomes an int. For example, count=5 gives int 5 and id=5a gives the string "5a". A
    // word without "=" fails on pair[1], and a number beyond int range fails to parse.
    private static Intent withExtras(Intent intent, String[] step, int from) {
        for (int i = from; i < step.length; i++) {
            String[] pair = step[i].split("=", 2);
            if (pair[1].matches("-?\\d+")) {
                intent.putExtra(pair[0], Integer.parseInt(pair[1]));
            } else {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        return intent;
    }

    // Space-separated key=value list of the intent's extras for the [host] lines; empty when it
    // has none.
    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String key : extras.keySet()) {
            text.append(key).append('=').append(extras.get(key)).append(' ');
        }
        return text.toString().trim();
    }

    // The words from the index to the end joined by one space, or "" when none are left: for ["3",
    // "write", "a.txt", "x", "y"] and 3 it gives "x y".
    private static String rest(String[] step, int from) {
        return from < step.length ? String.join(" ", java.util.Arrays.copyOfRange(step, from, step.length)) : "";
    }

    // Lines that are blank or start with "#" are skipped, though "#" after leading spaces is not;
    // the rest are trimmed and split on whitespace. Lines stay in file order, not sorted by time,
    // and a missing steps.txt gives no steps.
    private static List<String[]> readSteps() throws IOException {
        List<String[]> steps = new ArrayList<>();
        File file = new File(DATA, "steps.txt");
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath())) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    steps.add(line.trim().split("\\s+"));
                }
            }
        }
        return steps;
    }

    /** The data folder given; the run works on a copy, which the stand-ins are pointed at. */
    private static File source() {
        // device.data wins over stubs.data; copyData points device.data at the source and
        // stubs.data at the working copy, so later calls still find the source.
        return new File(System.getProperty("device.data", System.getProperty("stubs.data", "stubs/data")));
    }

    // Deletes both output folders deepest first, because reverse path order puts children before
    // their parents. It then copies the source tree into DATA and repoints the two properties.
    private static void copyData(File from) throws IOException {
        Path source = from.toPath();
        for (File old : new File[] {DATA, SCREENS}) {
            if (!old.exists()) {
                continue;
            }
            try (Stream<Path> files = Files.walk(old.toPath())) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        try (Stream<Path> files = Files.walk(source)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path to = DATA.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // From here on, readers of stubs.data see the working copy, while source() keeps returning
        // the folder given.
        System.setProperty("device.data", from.getPath());
        System.setProperty("stubs.data", DATA.getPath());
    }

    /** The device's log daemon: the app's Slog lines go to the system buffer of the device log. */
    @org.robolectric.annotation.Implements(android.util.Log.class)
    public static class DeviceLog extends ShadowLog {
        /**
         * Copies Log lines of buffer id 3 with a priority from VERBOSE (2) to ASSERT (7) into the
         * device log, lettered by priority: 4 gives 'I'. Every line still goes on to ShadowLog.
         */
        @org.robolectric.annotation.Implementation
        protected static int println_native(int bufID, int priority, String tag, String msg) {
            if (bufID == 3 && priority >= 2 && priority <= 7) {
                deviceLog("system", "VDIWEF".charAt(priority - 2), tag, msg);
            }
            return ShadowLog.println_native(bufID, priority, tag, msg);
        }
    }

    /** A threadtime line in the device log (led by its buffer), the file MagicShell's log and logcat use. */
    private static synchronized void deviceLog(String buffer, char priority, String tag, String message) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        if (app == null) {
            return;
        }
        File file = new File(app.getDir("magicshell", 0), "log/all");
        file.getParentFile().mkdirs();
        long pid = ProcessHandle.current().pid();
        String line = String.format(java.util.Locale.ROOT, "%s %s %5d %5d %c %s: %s\n", buffer,
            new java.text.SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new java.util.Date()), pid, pid, priority, tag, message);
        try {
            Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The device's ActivityManager logs (events buffer) a new front activity and the pause of the one before. */
    private void front(ComponentName next) {
        // Logs only a change of front component: first the focus line, then the pause pair of the
        // previous front if there is one, then the resume pair of the new front. The numbers in
        // these lines are hash codes cut to their low bits, not real tokens.
        if (next == null || next.equals(mFront)) {
            return;
        }
        String to = next.flattenToShortString();
        deviceLog("events", 'I', "am_focused_activity", "[0," + to + ",startedActivity]");
        if (mFront != null) {
            deviceLog("events", 'I', "am_pause_activity", "[0," + (mFront.hashCode() & 0xffffff) + ","
                + mFront.flattenToShortString() + ",userLeaving=true]");
            deviceLog("events", 'I', "am_on_paused_called", "[0," + mFront.getClassName() + ",performPause]");
        }
        deviceLog("events", 'I', "am_resume_activity", "[0," + (next.hashCode() & 0xffffff) + ","
            + (next.getPackageName().hashCode() & 0xff) + "," + to + "]");
        deviceLog("events", 'I', "am_on_resume_called", "[0," + next.getClassName() + ",RESUME_ACTIVITY]");
        mFront = next;
    }

    /**
     * The device's clock moved on: a timed wait of the app's loop threads ends as it would on the
     * device (Object.wait counts real time, which runs slower here than the run's clock).
     */
    private static void wakeLoops() {
        // Interrupts each thread that is in a timed wait with a MessagePump inner class as its
        // second stack frame, ending that wait at once.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = entry.getValue();
            if (entry.getKey().getState() == Thread.State.TIMED_WAITING && stack.length > 1
                    && stack[1].getClassName().startsWith("ashy.earl.common.task.MessagePump$")) {
                entry.getKey().interrupt();
            }
        }
    }

    /** setprop on the device: log.tag.TAG sets that log tag's level (V D I W E A) too. */
    private static void setprop(String key, String value) {
        // For example, "setprop log.tag.launch D" sets the tag launch to level 3 (DEBUG), because
        // 'D' is at index 1 and 1 + 2 = 3. A letter outside VDIWEA gives -1 + 2 = 1, below
        // VERBOSE.
        ShadowSystemProperties.override(key, value);
        if (key.startsWith("log.tag.") && !value.isEmpty()) {
            ShadowLog.setLoggable(key.substring(8), "VDIWEA".indexOf(Character.toUpperCase(value.charAt(0))) + 2);
        }
    }

    /** The screen-test app reports a play error to the callback registered under KEY; prints what came back. */
    private static void screenTest(String key, String json) throws Exception {
        // The count is taken first, so only the infos this report adds get printed; idling the
        // main looper lets work posted by the report run first, and the list is read under its own
        // lock.
        int before = ScreenTestService.sUploadedInfos.size();
        boolean sent = ScreenTestService.reportError(key, json);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[host] screen test app: error " + (sent ? "sent to the callback of " : "not sent, no callback of ") + key);
        synchronized (ScreenTestService.sUploadedInfos) {
            for (String info : ScreenTestService.sUploadedInfos.subList(before, ScreenTestService.sUploadedInfos.size())) {
                System.out.println("[host] screen test app got play info " + info);
            }
        }
    }

    /**
     * An uncaught exception on the app's loop thread LOOP (bg, file, api, db), as when app code
     * fails there. The app's handler ends the process: the exit is seen and refused, the run ends.
     */
    private void crash(String loop) throws Exception {
        // The server app's report lines are counted before the crash, so only the reports it adds
        // are printed afterwards.
        File reports = new File(System.getProperty(ServerAppStandIn.PROP_OUT_DIR, "target/dorsazo-server"), "reports.txt");
        long reported = reports.isFile() ? Files.readAllLines(reports.toPath()).size() : 0;
        java.util.concurrent.CountDownLatch exit = new java.util.concurrent.CountDownLatch(1);
        int[] status = new int[1];
        // An exit is caught by a security manager that records the status, releases the latch and
        // throws, so the run keeps going; every other permission check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int code) {
                status[0] = code;
                exit.countDown();
                throw new SecurityException("exit " + code);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            ((ashy.earl.common.task.MessageLoop) ashy.earl.common.app.App.class.getMethod("get"
                + Character.toUpperCase(loop.charAt(0)) + loop.substring(1) + "Loop").invoke(null))
                .postTask(new ashy.earl.common.task.Task() {
                    @Override
                    public void run() {
                        throw new IllegalStateException("uncaught on the " + loop + " loop");
                    }
                });
            // Wakes the loop threads so the posted task runs without waiting for a timed wait to
            // end.
            wakeLoops();
            // Waits up to 10 s of real time for the exit; once it is seen, run() performs no
            // further steps.
            mExited = exit.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } finally {
            // Removed in finally, so exits after this step are not intercepted.
            System.setSecurityManager(null);
        }
        System.out.println("[host] " + (mExited ? "the app's process exited, status " + status[0] : "the app's process did not exit"));
        // Every log_crash_ file in the app's files dir is printed, including any written before
        // this step.
        File[] crashes = app().getFilesDir().listFiles((dir, name) -> name.startsWith("log_crash_"));
        for (File file : crashes == null ? new File[0] : crashes) {
            System.out.println("[host] crash file " + file.getName() + ":\n  " + Files.readString(file.toPath()).trim().replace("\n", "\n  "));
        }
        try (Stream<String> lines = reports.isFile() ? Files.lines(reports.toPath()) : Stream.empty()) {
            lines.skip(reported).forEach(line -> System.out.println("[host] server app got report " + line));
        }
    }

    /** A view a step names, "@id/NAME" or its text, in the windows the user sees, the front one first. */
    private View findView(String name) {
        List<IBinder> covered = covered();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // Later view roots count as in front, so the most recently added window is searched first.
        for (int i = names.length - 1; i >= 0; i--) {
            View root = windows.getRootView(names[i]);
            if (root == null || !root.isShown()
                    || covered.contains(((WindowManager.LayoutParams) root.getLayoutParams()).token)) {
                continue;
            }
            // "@id/NAME" is looked up as an id resource of the app's package; anything else is
            // matched as text.
            View view = !name.startsWith("@id/") ? findText(root, name) : root.findViewById(
                app().getResources().getIdentifier(name.substring(4), "id", app().getPackageName()));
            if (view != null) {
                return view;
            }
        }
        // Falls back to the top activity's window, even when it is covered, matching by text only.
        return findText(top().get().getWindow().getDecorView(), name);
    }

    /** Presses the view or the first pressable one it is in; a row of a list is pressed as its list does. */
    private static boolean click(View view) {
        while (view != null && !view.isClickable()) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view != null) {
            view.performClick();
        }
        return view != null;
    }

    /** A finger drags across the front activity from (x1, y) to (x2, y). */
    private void swipe(float x1, float y, float x2) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, action, x1 + (x2 - x1) * i / 10, y, 0);
            top().get().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    // The device's Wi-Fi radio: the access points in range are in the data folder's wifi.json
    // ("networks": ssid, bssid, capabilities, level, and what the access point holds: password, the
    // ip its DHCP gives, speed, portal; "saved" true or "on": saved before the start, or on it).
    private static JSONObject sWifi;
    // The last enable record seen, compared by identity, so a new enable of the same network still
    // counts as new.
    private static Object sEnabled;
    // Id of the network being joined, -1 when none; the join is decided once the clock reaches
    // sJoinAt.
    private static int sJoining = -1;
    // Run time in ms at which the pending join is decided, one second after the enable was seen.
    private static long sJoinAt;
    // Id of the network the radio is on, -1 when it is on none.
    private static int sOn = -1;
    /** The login page of the portal the device's network is behind, if it is. */
    private static volatile String sPortal;

    static {
        // Checked against the source folder because this static block runs before copyData fills
        // DATA; when there is a hosts file, the JDK resolves names from the working copy's hosts
        // file.
        if (new File(source(), "hosts").isFile()) {
            // The names the device's network resolves (read at each look-up): see the data folder's hosts.
            System.setProperty("jdk.net.hosts.file", new File(DATA, "hosts").getAbsolutePath());
        }
    }

    /** Android's WifiManager as the device runs it: joining takes the radio its time, disconnect leaves. */
    @Implements(WifiManager.class)
    public static class Radio extends ShadowWifiManager {
        /**
         * The caller's networkId is cleared before adding, so the id comes from the shadow and not
         * from the config.
         */
        @Implementation
        protected int addNetwork(WifiConfiguration config) {
            if (config != null) {
                config.networkId = -1;
            }
            return super.addNetwork(config);
        }

        /**
         * Reports success without acting; joining is driven by radio() after an enable.
         */
        @Implementation
        protected boolean reconnect() {
            return true;
        }

        /**
         * Leaves the current network at once, with its broadcasts, and reports success.
         */
        @Implementation
        protected boolean disconnect() {
            leave();
            return true;
        }
    }

    private static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    private static ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /** Before the app starts: no cable, the access points in range, the saved networks; the network's HTTP answer. */
    private static void bootRadio() {
        File file = new File(DATA, "wifi.json");
        // Without wifi.json the radio model stays off: sWifi stays null, and radio() does nothing
        // each tick.
        if (!file.isFile()) {
            return;
        }
        try {
            sWifi = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Cleared first, so the device starts with no network until a saved network is joined.
            connectivity().setActiveNetworkInfo(null);
            List<ScanResult> scan = new ArrayList<>();
            JSONArray aps = sWifi.getJSONArray("networks");
            for (int i = 0; i < aps.length(); i++) {
                JSONObject ap = aps.getJSONObject(i);
                ScanResult result = new ScanResult();
                result.SSID = ap.getString("ssid");
                result.BSSID = ap.optString("bssid");
                result.capabilities = ap.getString("capabilities");
                result.level = ap.getInt("level");
                scan.add(result);
                if (ap.has("saved")) {
                    WifiConfiguration config = new WifiConfiguration();
                    // WifiConfiguration keeps the SSID and passphrase in quotes, so both get
                    // quotes here; join strips them again.
                    config.SSID = '"' + result.SSID + '"';
                    config.preSharedKey = ap.has("password") ? '"' + ap.getString("password") + '"' : null;
                    int id = wifi().addNetwork(config);
                    // saved "on" joins at once with no broadcasts; saved true (read as "true")
                    // only stores the config.
                    if ("on".equals(ap.getString("saved"))) {
                        join(id, false);
                    }
                }
            }
            shadowOf(wifi()).setScanResults(scan);
            // The network behind the access point answers HTTP for the names hosts gives this machine:
            // a portal sends everything to its login page.
            HttpServer server;
            try {
                // Binds port 80 on loopback; when that fails the radio still works, but nothing
                // answers HTTP.
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            } catch (IOException e) {
                System.out.println("[host] the network can't answer on port 80 (no network namespace of the run's own): " + e);
                return;
            }
            server.createContext("/", exchange -> {
                String portal = sPortal;
                // With a portal every path is redirected (302) to its login page. Without one,
                // /generate_204 gets 204 and any other path 404, so the connectivity check passes
                // only with no portal.
                int code = portal != null ? 302 : exchange.getRequestURI().getPath().equals("/generate_204") ? 204 : 404;
                if (portal != null) {
                    exchange.getResponseHeaders().set("Location", portal);
                }
                System.out.println("[host] the network answers " + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI() + " with " + code);
                // A length of -1 sends the response with no body.
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            });
            server.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Each tick: the radio goes to join the network the app enabled last, and is on it (or refused) a second later. */
    private static void radio(long now) throws Exception {
        if (sWifi == null) {
            return;
        }
        Object enabled = shadowOf(wifi()).getLastEnabledNetwork();
        // A new enable drops the current network, notes the id and schedules the join one second
        // later; an enable already seen is not acted on again.
        if (enabled != null && enabled != sEnabled) {
            sEnabled = enabled;
            leave();
            // The record pairs the network id with a Boolean that is not used here.
            sJoining = ((android.util.Pair<Integer, Boolean>) enabled).first;
            sJoinAt = now + 1000;
            // as on a device, the connection info names the network being joined
            WifiConfiguration config = shadowOf(wifi()).getWifiConfiguration(sJoining);
            shadowOf(wifi().getConnectionInfo()).setSSID(config == null ? "" : config.SSID.replace("\"", ""));
            app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.ASSOCIATING));
        } else if (sJoining != -1 && now >= sJoinAt) {
            // For example, an enable seen at 3000 ms is decided on the first tick at or after 4000
            // ms.
            join(sJoining, true);
            sJoining = -1;
        } else if (sOn != -1 && shadowOf(wifi()).getWifiConfiguration(sOn) == null) {
            // The network the radio is on has been removed from the saved list, so the radio
            // leaves it.
            leave();
        }
    }

    // Finds the access point by the config's SSID; when several share it, the last match wins. The
    // config's key, quotes stripped, must equal the access point's password, and an access point
    // without a password needs a config with no key. On success it fills the connection info and
    // active network from the access point, using a static IP from the config if set, else its ip
    // field. Only with tell are the state and network broadcasts sent.
    private static void join(int id, boolean tell) throws Exception {
        WifiConfiguration config = shadowOf(wifi()).getWifiConfiguration(id);
        String ssid = config == null ? "" : config.SSID.replace("\"", "");
        JSONObject ap = null;
        JSONArray aps = sWifi.getJSONArray("networks");
        for (int i = 0; i < aps.length(); i++) {
            if (aps.getJSONObject(i).getString("ssid").equals(ssid)) {
                ap = aps.getJSONObject(i);
            }
        }
        // The pre-shared key is used when set, else the first WEP key.
        String key = config == null ? null : config.preSharedKey != null ? config.preSharedKey : config.wepKeys[0];
        if (ap == null || !Objects.equals(key == null ? null : key.replace("\"", ""), ap.optString("password", null))) {
            System.out.println("[host] wifi: " + (ap == null ? "no access point " + ssid : ssid + " refuses the key"));
            app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
            // once that is told, the connection info names no network again
            new android.os.Handler(Looper.getMainLooper()).post(() -> shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance()));
            return;
        }
        android.net.StaticIpConfiguration fixed = config.getStaticIpConfiguration();
        InetAddress ip = fixed != null ? fixed.ipAddress.getAddress() : InetAddress.getByName(ap.getString("ip"));
        ShadowWifiInfo info = shadowOf(wifi().getConnectionInfo());
        info.setSSID(ssid);
        info.setBSSID(ap.optString("bssid"));
        info.setNetworkId(id);
        info.setRssi(ap.getInt("level"));
        // Link speed defaults to 72 when the access point gives none.
        info.setLinkSpeed(ap.optInt("speed", 72));
        info.setInetAddress(ip);
        info.setSupplicantState(SupplicantState.COMPLETED);
        NetworkInfo network = wifiInfo(NetworkInfo.DetailedState.CONNECTED, '"' + ssid + '"');
        connectivity().setActiveNetworkInfo(network);
        sOn = id;
        // The login page the HTTP server redirects to, or null for an open network.
        sPortal = ap.optString("portal", null);
        System.out.println("[host] wifi: on " + ssid + ", " + ip.getHostAddress() + (fixed != null ? " (static)" : " (DHCP)"));
        if (tell) {
            app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
            tellNetwork(network);
        }
    }

    /** The radio leaves the network it is on. */
    private static void leave() {
        // Does nothing when the radio is on no network, so both disconnect and a new enable can
        // call it.
        if (sOn == -1) {
            return;
        }
        System.out.println("[host] wifi: off " + wifi().getConnectionInfo().getSSID());
        sOn = -1;
        sPortal = null;
        shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
        NetworkInfo off = wifiInfo(NetworkInfo.DetailedState.DISCONNECTED, null);
        // The active network is cleared and the Wi-Fi entry set to disconnected before both
        // broadcasts go out.
        connectivity().setActiveNetworkInfo(null);
        connectivity().setNetworkInfo(ConnectivityManager.TYPE_WIFI, off);
        tellNetwork(off);
    }

    /** The Wi-Fi network's state as Android gives it, type name "WIFI", the SSID as its extra. */
    private static NetworkInfo wifiInfo(NetworkInfo.DetailedState state, String ssid) {
        // Available in every state, connected only for CONNECTED; the type name is set by
        // reflection so getTypeName gives "WIFI".
        NetworkInfo network = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
            state == NetworkInfo.DetailedState.CONNECTED);
        org.robolectric.util.ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf(network).setExtraInfo(ssid);
        return network;
    }

    // Sends the same NetworkInfo in the Wi-Fi network-state broadcast and then in the connectivity
    // broadcast.
    private static void tellNetwork(NetworkInfo network) {
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
            .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
    }
}
