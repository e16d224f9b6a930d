package com.dorsazo.server.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.ParcelFileDescriptor;

import ashy.earl.common.app.App;
import ashy.earl.common.task.KotlinClosure0;

import com.dorsazo.data.AppInfo;
import com.dorsazo.data.DispatchVersion;
import com.dorsazo.data.EventFile;
import com.dorsazo.data.ScreenFetchState;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.data.UpgradeInfo;
import com.dorsazo.data.WhiteList;
import com.dorsazo.dispatch.DispatchClient;
import com.dorsazo.dispatch.DispatchListener;
import com.dorsazo.im.ImClient;
import com.dorsazo.im.ImListener;
import com.dorsazo.new_report.ReportClient;
import com.dorsazo.pkg.PkgClient;
import com.dorsazo.pkg.PkgListener;
import com.dorsazo.screen.ScreenClient;
import com.dorsazo.screen.ScreenListener;
import com.dorsazo.server.app.DorsazoServer;
import com.dorsazo.server.app.ServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * The clients and their listeners stay from test to test (they are singletons), so each listener
 * takes every push. Each job's data goes to the stand-in's files; reload() pushes it through the module to the app's
 * own client and its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerModulesTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private DorsazoServer mServer;

    @Before
    public void setUp() throws Exception {
        System.setProperty(DorsazoServer.PROP_DATA_DIR, mFolder.newFolder("data").getPath());
        mFolder.newFolder("data", "server");
        System.setProperty(DorsazoServer.PROP_OUT_DIR, mFolder.newFolder("out").getPath());
        App.appOnCreate(RuntimeEnvironment.getApplication());
        mServer = ServerStandIn.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Runs what the test left on the main loop, so no wake-up of it is lost to the reset.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty(DorsazoServer.PROP_DATA_DIR);
        System.clearProperty(DorsazoServer.PROP_OUT_DIR);
    }

    @Test
    public void screenInfoReachesListenerAndIsKept() throws Exception {
        write("screen_info.json", "{\"id\": 7001, \"name\": \"Hall\", \"bind\": true}");
        write("screen.json", "{\"data\": [{\"screen_id\": 7001, \"status\": \"bind\"}]}");
        List<String> got = new ArrayList<>();
        ScreenClient.get().addListener(new ScreenListener() {
            @Override
            public void onScreenInfoChanged(ScreenInfo info, String str) {
                got.add(info.id + " " + str);
            }

            @Override
            public void onScreenFetchStateChanged(ScreenFetchState state) {
            }
        });
        reload();

        assertTrue(got.toString(), got.contains("7001 {\"data\": [{\"screen_id\": 7001, \"status\": \"bind\"}]}"));
        waitDbLoop();
        KvStorage kv = KvStorage.get();
        assertEquals(7001, kv.readData("screenclient_screen_info", kv.getConvert(ScreenInfo.Companion.serializer())).id);
        assertEquals(7001, ScreenClient.get().getScreenInfo().id);
    }

    @Test
    public void dispatchVersionPushReachesListener() throws Exception {
        write("screen_info.json", "{\"id\": 7002}");
        write("dispatch.json", "[{\"screenId\": 7002, \"versions\": [{\"name\": \"get_app_list_v2\", \"version\": 9}]},"
                + " {\"screenId\": 7003, \"versions\": [{\"name\": \"get_app_list_v2\", \"version\": 4}]}]");
        List<String> got = new ArrayList<>();
        DispatchClient.get().addListener(new DispatchListener() {
            @Override
            public void onSubVersionChanged(long screenId, DispatchVersion response) {
                got.add(screenId + ":" + response.get("get_app_list_v2"));
            }

            @Override
            public void onVersionChanged(DispatchVersion response) {
                got.add("own:" + response.get("get_app_list_v2"));
            }
        });
        reload();

        assertTrue(got.toString(), got.contains("own:Version(name=get_app_list_v2, version=9)"));
        assertTrue(got.toString(), got.contains("7003:Version(name=get_app_list_v2, version=4)"));
        assertEquals(9, DispatchClient.get().getVersion().get("get_app_list_v2").version);
    }

    @Test
    public void imMessageReachesListenerAndCommandIsParsed() throws Exception {
        write("im.json", "{\"state\": 5, \"messages\": [{\"from\": \"server\","
                + " \"msg\": \"[@ds_control@][[##json##:{\\\"cmd\\\":\\\"launcherinfo_update\\\"}]]\"}]}");
        List<String> got = new ArrayList<>();
        ImClient.get().addListener(new ImListener() {
            @Override
            public void onStateChanged(int state) {
                got.add("state " + state);
            }

            @Override
            public void onNewMsg(String from, String msg) {
                got.add(from + " " + msg);
            }
        });
        reload();

        assertTrue(got.toString(), got.contains("state 5"));
        String msg = got.get(got.size() - 1);
        assertTrue(msg, msg.startsWith("server "));
        JSONObject cmd = ImClient.optServerCmdJson(msg.substring("server ".length()));
        assertEquals("launcherinfo_update", cmd.getString("cmd"));
    }

    @Test
    public void packageAndUpgradeListsReachListener() throws Exception {
        write("apps.json", "[{\"pkg\": \"com.example.a\", \"name\": \"A\", \"version\": \"1.0\", \"state\": 4}]");
        write("upgrades.json", "[{\"pkg\": \"rom\", \"type\": 3, \"toVersion\": \"2.0\", \"forceUpdate\": true}]");
        List<String> got = new ArrayList<>();
        PkgClient.get().addPkgListener(new PkgListener() {
            @Override
            public void onPkgChanged(int type, AppInfo info, List<AppInfo> full) {
                got.add(type + " app " + full);
            }

            @Override
            public void onUpdateChanged(int type, UpgradeInfo info, List<UpgradeInfo> full) {
                for (UpgradeInfo upgrade : full) {
                    got.add(type + " upgrade " + upgrade.pkg + " " + upgrade.forceUpdate);
                }
            }

            @Override
            public void onWhiteListChanged(WhiteList list) {
            }
        });
        reload();

        assertTrue(got.toString(), got.contains("3 app [app-com.example.a(A)-1.0(0) installed]"));
        assertTrue(got.toString(), got.contains("3 upgrade rom true"));
        assertEquals("2.0", PkgClient.get().getUpdateInfos().get("rom").getToVersion());
    }

    @Test
    public void reportIsHandedToReportModule() throws Exception {
        File crash = mFolder.newFile("crash.txt");
        Files.write(crash.toPath(), "boom".getBytes(StandardCharsets.UTF_8));
        ReportClient client = ReportClient.get();
        reload();

        client.reportEventWithFile("app_crash", "{\"type\":\"jvmCrash\"}",
                new EventFile("files", ParcelFileDescriptor.open(crash, ParcelFileDescriptor.MODE_READ_ONLY)));
        File out = new File(mFolder.getRoot(), "out");
        String reports = read(new File(out, "reports.txt"));
        assertTrue(reports, reports.startsWith("key=app_crash policy=3 files=[report-"));
        assertTrue(reports, reports.endsWith("content={\"type\":\"jvmCrash\"}\n"));
        String copy = reports.substring(reports.indexOf("[") + 1, reports.indexOf("]"));
        assertEquals("boom", read(new File(out, copy)));
    }

    private void write(String name, String content) throws Exception {
        Files.write(new File(mFolder.getRoot(), "data/server/" + name).toPath(),
                content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Lets the client connect and read what it keeps, then pushes the data files.
     */
    private void reload() throws Exception {
        waitDbLoop();
        shadowOf(Looper.getMainLooper()).idle();
        mServer.reload();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitDbLoop() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        App.getDbLoop().postTask(new KotlinClosure0<>(() -> {
            latch.countDown();
            return Unit.INSTANCE;
        }));
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }
}
