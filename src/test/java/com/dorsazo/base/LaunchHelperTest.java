/*
 * Runs the launcher's CheckSysModule, ScreenDataHelper and LaunchHelper against files in one
 * shared temporary data directory, which both the server app and HttpBackend read. The first setUp
 * fills that directory and starts the backend on a fixed port. It then signs in once for a real
 * auth token and writes the token and a lookup node that points back at the backend. Every setUp
 * resets dispatch.json and im.json, installs the server app over the directory, creates the three
 * clients, pushes the data and clears the module singletons. Each test writes new backend or
 * server files, calls reload, and polls with runUntil until the data listener or a module shows
 * the expected state.
 */
package com.dorsazo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import ashy.earl.common.app.App;
import ashy.earl.common.task.KotlinClosure0;

import com.dorsazo.backend.HttpBackend;
import com.dorsazo.dispatch.DispatchClient;
import com.dorsazo.im.ImClient;
import com.dorsazo.screen.ScreenClient;
import com.dorsazo.base.data.GridData;
import com.dorsazo.base.data.LaunchData;
import com.dorsazo.base.data.ScreenInfo;
import com.dorsazo.server.app.ServerAppStandIn;
import com.dorsazo.server.app.ServerStandIn;
import com.dorsazo.server.base.KvStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * The launcher's modules against the server-app stand-in (screen, dispatch, IM, NetCore data) and
 * the HTTP backend stand-in (get_app_list_v2). Modules and clients are process-wide singletons:
 * each test starts new module instances, the clients stay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LaunchHelperTest {
    /**
     * The backend listens on this port, and lookup.json's node base_url points at it.
     */
    private static final int PORT = 18087;
    /**
     * The same client id appears in clients.json and in the sign-in request, so the backend
     * accepts the sign-in.
     */
    private static final String DID = "02:00:00:00:10:01";
    private static File sData;
    /**
     * Kept static and tested for null, so the directory, the backend and the sign-in are made only
     * once for all tests in the class.
     */
    private static HttpBackend sBackend;
    private ServerAppStandIn mServer;
    /**
     * Collects every LaunchData the listener receives, in order; labels() reads only the last one.
     */
    private final List<LaunchData> mGot = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        App.appOnCreate(app);
        rearmMainLoop();
        // The boot flag is set so that CheckSysModule does not hold back the other modules.
        ShadowSystemProperties.override("sys.boot_completed", "1");
        if (sBackend == null) {
            sData = Files.createTempDirectory("launch").toFile();
            File server = new File(sData, "server");
            server.mkdirs();
            // Copies every file from stubs/data/server, a path relative to the working directory,
            // into the server part of the shared directory.
            for (File file : new File("stubs/data/server").listFiles()) {
                Files.copy(file.toPath(), new File(server, file.getName()).toPath());
            }
            write("backend/settings.json", "{\"lookup_groups\": [\"GC\"]}");
            write("backend/screens.json", "{\"screens\": [{\"screen_id\": 10002, \"bound\": true}]}");
            write("backend/clients.json", "[{\"client_id\": \"" + DID + "\", \"user_id\": 7, \"api_key\": \"k7\"}]");
            sBackend = new HttpBackend(PORT, sData);
            // the server app signs in to the backend and hands its token and nodes to the app
            write("server/token.json", "{\"auth_token\": \"" + signIn() + "\", \"chat_token\": \"c\","
                    + " \"auth_timeout\": 4102444800}");
            write("server/lookup.json", "{\"nodes\": [{\"name\": \"GC\", \"id\": \"gc-1\","
                    + " \"base_url\": \"http://127.0.0.1:" + PORT + "\"}]}");
        }
        // Rewritten on every setUp because tests change dispatch versions and IM messages, and the
        // directory is shared.
        write("server/dispatch.json", "[{\"screenId\": 10002, \"versions\": []}]");
        write("server/im.json", "{\"state\": 5}");
        // Must be set before ServerStandIn.install so the server app reads sData.
        System.setProperty(ServerAppStandIn.PROP_DATA_DIR, sData.getPath());
        mServer = ServerStandIn.install(app);
        // The clients are created before reload so they are connected when the server app pushes
        // its data files.
        ScreenClient.get();
        DispatchClient.get();
        ImClient.get();
        reload();
        // Clearing each module's sSelf gives every test new module instances, while the clients
        // carry over between tests.
        for (Class<?> module : new Class<?>[]{CheckSysModule.class, ScreenDataHelper.class, LaunchHelper.class}) {
            ReflectionHelpers.setStaticField(module, "sSelf", null);
        }
    }

    @Test
    public void screenJsonBecomesScreenInfo() throws Exception {
        // Backend launch data version 1, with item 1 labelled "Player".
        writeLaunch(1, "Player");
        startModules();
        ScreenInfo bound = ScreenDataHelper.get().getScreenInfo();
        assertEquals(10002, bound.screenId);
        assertEquals(1, bound.bindState);
        assertEquals("SK-10002", bound.screenKey);
        // These values come from the copied stub screen.json; the test only reads them.
        assertEquals(2, bound.screenRunLevel);
        // sub app 52 is the main app: the dressing mirror
        assertEquals("com.dorsazo.dressingmirror", bound.mainPackageName);

        // The listed order follows the child_id chain 1 → 2, and item 3 ("Orphan") is dropped.
        runUntil(() -> labels().equals("[Player, Browser]"));
        String screen = read("server/screen.json");
        // Flips the bind status and the orientation in the stored screen file while keeping its
        // original text for the restore.
        write("server/screen.json", screen.replace("\"status\": \"bind\"", "\"status\": \"unbind\"")
                .replace("\"v_or_h\": \"horizontal\"", "\"v_or_h\": \"vertical\""));
        // The finally block puts screen.json back, because later tests in the class share the same
        // file.
        try {
            reload();
            runUntil(() -> ScreenDataHelper.get().getScreenInfo().bindState == 2);
            assertEquals("unbind", ScreenDataHelper.get().getBindState());
            // The "vertical" setting is expected to show up as screenOrientation 2.
            assertEquals(2, ScreenDataHelper.get().getScreenInfo().screenOrientation);
            // unbound: the launch data falls back to the default (the main app, not installed here)
            runUntil(() -> labels().equals("[]"));
            // Waits for the db loop, so the stored h5_data has been written before it is read.
            waitDbLoop();
            // the H5 page's copy drops the unbound screen's apps too
            assertFalse(new JSONObject(KvStorage.get().read("h5_data")).has("appAreas"));
        } finally {
            write("server/screen.json", screen);
        }
    }

    @Test
    public void launchDataFetchedOrderedKeptAndRefetched() throws Exception {
        // Version 1 first; each later step changes the first label so the listener shows which
        // fetch arrived.
        writeLaunch(1, "Player");
        startModules();
        runUntil(() -> labels().equals("[Player, Browser]"));
        LaunchData first = LaunchHelper.get().getLaunchData();
        // dataVersion comes from last_version, and weatherDec from the PNG icon URL.
        assertEquals(1L, (long) first.dataVersion);
        assertEquals("http://127.0.0.1/w.png", first.weather.weatherDec);

        // the IM command refetches while dispatch names no version
        writeLaunch(2, "Signage");
        // The message wraps a launcherinfo_update command; dispatch still lists no versions, so
        // only this message can trigger the refetch.
        write("server/im.json", "{\"state\": 5, \"messages\": [{\"from\": \"server\","
                + " \"msg\": \"[@ds_control@][[##json##:{\\\"cmd\\\":\\\"launcherinfo_update\\\"}]]\"}]}");
        reload();
        runUntil(() -> labels().equals("[Signage, Browser]"));

        // a newer dispatch version refetches
        writeLaunch(5, "Menu");
        // Dispatch now names get_app_list_v2 at version 5, newer than the version 2 held, so the
        // helper fetches again.
        write("server/dispatch.json", "[{\"screenId\": 10002, \"versions\": [{\"name\": \"get_app_list_v2\", \"version\": 5}]}]");
        reload();
        runUntil(() -> labels().equals("[Menu, Browser]"));
        // Lets the db loop store launch_data version 5 before the helper is rebuilt.
        waitDbLoop();

        // next start: the kept data comes back from storage, and dispatch 5 is not newer than it
        writeLaunch(6, "Never");
        // A new LaunchHelper instance has to read what the old one stored.
        ReflectionHelpers.setStaticField(LaunchHelper.class, "sSelf", null);
        mGot.clear();
        LaunchHelper.get().addDataListener(mGot::add);
        LaunchHelper.get().start();
        runUntil(() -> LaunchHelper.get().isInited());
        // An extra second of looper time gives any unwanted refetch a chance to appear before the
        // checks.
        idle(1000);
        LaunchData kept = LaunchHelper.get().getLaunchData();
        assertEquals("[Menu, Browser]", labels());
        assertEquals(5L, (long) kept.dataVersion);
        assertEquals("http://127.0.0.1/w.png", kept.weather.weatherDec);
        // The weather text and the section duration also survive the round trip through storage.
        assertEquals("Sunny 21", kept.weather.imgPngUrl);
        assertEquals(7.5f, kept.clients.get(0).sections.get(0).duration, 0f);
    }

    @Test
    public void startArgWithoutValueAndSectionWithoutDurationKept() throws Exception {
        // The start_args contain "kiosk" with no '=' value, and the only section has no duration;
        // both must still be accepted.
        write("backend/launch/10002.json", "{\"last_version\": 1, \"item_data\": [{\"id\": 1, \"name\": \"Kiosk\","
                + " \"item_type\": \"block\", \"package_name\": \"com.example.a\", \"first_item\": 1,"
                + " \"start_args\": \"kiosk&url=http://x\", \"sections\": [{\"cs_id\": 7}]}]}");
        startModules();
        runUntil(() -> labels().equals("[Kiosk]"));
        waitDbLoop();
        JSONObject kept = new JSONObject(KvStorage.get().read("launch_data"));
        // The section without a duration is still stored.
        assertEquals(1, kept.getJSONArray("clients").getJSONObject(0).getJSONArray("sections").length());
    }

    @Test
    public void oldLaunchDataMovedIntoStorage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Writes launch data in the old SharedPreferences form, where intentParams is an object
        // rather than a list.
        context.getSharedPreferences("ClientInfo", Context.MODE_PRIVATE).edit().putString("client_data",
                "{\"dataVersion\": 4, \"backMode\": \"back_launch\", \"clients\": [{\"gridId\": 9,"
                        + " \"gridLabel\": \"Old\", \"isFirstItem\": true, \"intentParams\": {\"url\": \"http://x\"}}]}")
                .commit();

        // A non-null result means the old data was found and moved.
        assertNotNull(LaunchHelper.transferOldLaunchData(context, KvStorage.get()));

        JSONObject kept = new JSONObject(KvStorage.get().read("launch_data"));
        assertEquals(4, kept.getLong("dataVersion"));
        JSONObject client = kept.getJSONArray("clients").getJSONObject(0);
        assertEquals("Old", client.getString("gridLabel"));
        JSONObject intent = client.getJSONArray("intentParams").getJSONObject(0);
        assertEquals("url=http://x", intent.getString("intentKey") + "=" + intent.getString("intentValue"));
    }

    private void startModules() throws Exception {
        // The listener is added before start, so the first LaunchData delivered is collected too.
        LaunchHelper.get().addDataListener(mGot::add);
        CheckSysModule.get().start();
        ScreenDataHelper.get().start();
        LaunchHelper.get().start();
        // Starting returns at once; the modules are ready only when the screen is bound and the
        // helper reports inited.
        runUntil(() -> ScreenDataHelper.get().getScreenInfo() != null
                && ScreenDataHelper.get().getScreenInfo().bindState == 1 && LaunchHelper.get().isInited());
    }

    private String labels() {
        // "" means no data has arrived yet, while "[]" means the last data had no tiles.
        if (mGot.isEmpty()) return "";
        List<String> labels = new ArrayList<>();
        for (GridData grid : mGot.get(mGot.size() - 1).clients) {
            labels.add(grid.gridLabel);
        }
        return labels.toString();
    }

    /**
     * Items listed out of order: the chain starts at the first item (1) and follows child_id to 2;
     * item 3 is not on it.
     */
    private static void writeLaunch(long version, String firstLabel) throws Exception {
        // The version becomes last_version and firstLabel names item 1; the weather and section
        // values are the ones the tests check after a reload from storage.
        write("backend/launch/10002.json", "{\"last_version\": " + version + ","
                + " \"app_info\": {\"back_mode\": \"back_next\", \"user_theme\": \"ST\"},"
                + " \"weather\": {\"icon_img_3\": \"http://127.0.0.1/w.gif\", \"icon_img_3_s\": \"http://127.0.0.1/w.png\","
                + " \"current\": \"Sunny 21\"}, \"item_data\": ["
                + "{\"id\": 2, \"name\": \"Browser\", \"item_type\": \"block\", \"package_name\": \"com.example.b\", \"child_id\": 0},"
                + "{\"id\": 3, \"name\": \"Orphan\", \"item_type\": \"block\", \"package_name\": \"com.example.c\", \"child_id\": 1},"
                + "{\"id\": 1, \"name\": \"" + firstLabel + "\", \"item_type\": \"block\", \"package_name\": \"com.example.a\","
                + " \"first_item\": 1, \"child_id\": 2, \"sections\": [{\"cs_id\": 7, \"duration\": 7.5}]}]}");
    }

    /**
     * Posts the form client_id/client_key that matches clients.json and returns auth_token from
     * the JSON reply.
     */
    private static String signIn() throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT
                + "/travel/api/signin_client/android/").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("client_id=" + DID + "&client_key=k7").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("auth_token");
        }
    }

    private static void write(String name, String content) throws Exception {
        File file = new File(sData, name);
        // Creates any missing directories and overwrites an existing file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(sData, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs the main loop (and its clock) in steps while the app's own loops work on their threads.
     */
    static void runUntil(Callable<Boolean> done) throws Exception {
        // The limit is 20 seconds of real time; each round moves the looper 100 ms, then checks,
        // then sleeps 20 ms so the app's other threads can work.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle(100);
            if (done.call()) return;
            Thread.sleep(20);
        }
        // Reached only if the condition never became true within the limit.
        fail("timed out");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Robolectric empties the main looper between tests, taking the main loop's pending wake-up
     * with it: the loop is told to forget it and woken again.
     */
    static void rearmMainLoop() {
        Object pump = ReflectionHelpers.getField(App.getMainLoop(), "mPump");
        ReflectionHelpers.setField(pump, "mWeakupTime", Long.MAX_VALUE);
        // The empty task only serves to schedule a new wake-up of the main loop.
        App.getMainLoop().postTask(new KotlinClosure0<>(() -> Unit.INSTANCE));
    }

    /**
     * Lets the clients connect and read what they keep, then pushes the data files.
     */
    private void reload() throws Exception {
        waitDbLoop();
        mServer.reload();
        // A short idle lets the main loop start handling the pushed data; tests still poll for
        // results afterwards.
        idle(100);
    }

    private static void waitDbLoop() throws Exception {
        // A one-element array lets the lambda set the flag that runUntil polls.
        final boolean[] done = new boolean[1];
        App.getDbLoop().postTask(new KotlinClosure0<>(() -> {
            done[0] = true;
            return Unit.INSTANCE;
        }));
        runUntil(() -> done[0]);
    }
}
