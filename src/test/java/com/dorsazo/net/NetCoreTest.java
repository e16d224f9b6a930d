package com.dorsazo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import ashy.earl.common.app.App;

import com.dorsazo.backend.HttpBackend;
import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.DnsInfo;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.Token;
import com.dorsazo.data.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * NetCore with no server app installed: LocalNetcoreImpl against the HTTP backend stand-in. The
 * JVM needs a wlan0 (tools/netns/bin/java gives it one). NetCore is one per process, so the
 * backend is too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetCoreTest {
    /**
     * The URL the env and lookup answers must carry; it uses the same port the backend listens on.
     */
    private static final String BASE = "http://127.0.0.1:" + HttpBackend.DEFAULT_PORT;
    /**
     * Null until the first setUp, and later tests reuse the running server; it is never stopped.
     */
    private static HttpBackend sBackend;
    private NetCore mCore;

    /**
     * Reads last_version from a reply's data object; getAppList and the API error test both parse
     * with it.
     */
    private static final ResultParser<Long> LAST_VERSION = new ResultParser.JSONResultParser<Long>() {
        @Override
        protected Long parse(JSONObject data) throws Throwable {
            return data.getLong("last_version");
        }
    };

    @Before
    public void setUp() throws Exception {
        App.appOnCreate(RuntimeEnvironment.getApplication());
        // First use on the main thread: init runs here and picks the local impl.
        mCore = NetCore.get();
        if (sBackend == null) {
            // The backend knows this device from before, so register answers 414.
            ClientInfo client = bg(() -> mCore.fetchClientInfo(NetCore.TIMEOUT));
            // The stub tree is copied into a fresh temp directory so clients.json can be replaced
            // without touching stubs/data/backend.
            File data = Files.createTempDirectory("backend").toFile();
            File dir = new File(data, "backend");
            copy(new File("stubs/data/backend"), dir);
            // Replaces any copied clients.json with one record for this device, with user 7 and
            // key k7, which the sign-in tests rely on.
            Files.write(new File(dir, "clients.json").toPath(), ("[{\"client_id\":\"" + client.did
                    + "\",\"mac_addr\":\"" + client.mac + "\",\"user_id\":7,\"api_key\":\"k7\"}]").getBytes());
            sBackend = new HttpBackend(HttpBackend.DEFAULT_PORT, data);
        }
    }

    @Test
    public void envAndLookupFetchedAndKept() throws Exception {
        // The first base URL of the first env entry, then the GC node's URL, must both point at
        // the same server.
        assertEquals(BASE, bg(() -> mCore.fetchEnvInfo(NetCore.TIMEOUT)).envList.get(0).baseUrls.get(0));
        Lookup lookup = bg(() -> mCore.fetchLookup(NetCore.TIMEOUT));
        assertEquals(BASE, lookup.nodeOf("GC").get(0).baseUrl);
        // A recovery maximum of 30 comes from the seeded lookup data.
        assertEquals(30, lookup.getDelay().getRecoveryMax());
        // Reading with TIME_FROM_CACHE returns a Lookup equal to the one just fetched, which shows
        // the fetch was kept.
        assertEquals(lookup, bg(() -> mCore.fetchLookup(NetCore.TIME_FROM_CACHE)));
    }

    @Test
    public void registerFallsBackToRestoreThenSignsIn() throws Exception {
        // Register gets 414 for the known device, so user id 7 can only come from the restore
        // path.
        UserInfo user = bg(() -> mCore.fetchUserInfo(NetCore.TIMEOUT));
        assertEquals(7L, user.getUserId());
        Token token = bg(() -> mCore.fetchToken(NetCore.TIMEOUT));
        // Only the token's length is checked, since its value changes with each sign-in.
        assertEquals(32, token.getAuthToken().length());
    }

    @Test
    public void apiCallOn415SignsInAgainAndRetries() throws Exception {
        // Signs in first so that NetCore holds a token for the next raw sign-in to end.
        Token stale = bg(() -> mCore.fetchToken(NetCore.TIMEOUT));
        // The device signs in again elsewhere, which ends the session of the stale token.
        ClientInfo client = bg(() -> mCore.fetchClientInfo(NetCore.TIMEOUT));
        // A raw sign-in with key k7 is sent through NetCore's OkHttp client; its reply is closed
        // unread.
        bg(() -> {
            mCore.okHttp(NetCore.TIMEOUT).newCall(new Request.Builder()
                    .url(BASE + "/travel/api/signin_client/" + client.type + "/")
                    .post(RequestBody.create(MediaType.get("application/x-www-form-urlencoded"),
                            "client_id=" + client.did + "&client_key=k7"))
                    .build()).execute().close();
            return null;
        });
        // With the stale token the call gets 415, and it must sign in again and retry to return
        // last_version 3.
        assertEquals(3L, (long) bg(() -> getAppList("/dsadm/api/json")));
        // After the retry, fetchToken yields a token different from the stale one.
        assertNotEquals(stale.getAuthToken(), bg(() -> mCore.fetchToken(NetCore.TIMEOUT)).getAuthToken());
    }

    @Test
    public void httpAndApiErrorsBecomeNetCoreExceptions() throws Exception {
        NetCoreException http = requestFails(() -> getAppList("/dsadm/api/missing"));
        // A 404 from the server becomes type 5, with the HTTP status as the code.
        assertEquals(5, http.type);
        assertEquals(404, http.code);
        // For screen 10001 the seeded data gives an API-level error, which becomes type 6 with
        // code 409.
        NetCoreException api = requestFails(() -> mCore.requestApi("GC", "/dsadm/api/json",
                "get_app_list_v2", "{\"screen_id\":10001}", LAST_VERSION, ErrorHandler.DEFALT_NODE_ERROR));
        assertEquals(6, api.type);
        assertEquals(409, api.code);
    }

    @Test
    public void normalDnsParsesAnswer() throws Exception {
        // Binds UDP 53 on loopback; try-with-resources closes it after the assertions.
        try (DatagramSocket server = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"))) {
            // answer serves exactly one query and then its thread ends, so a second query would
            // get no reply.
            new Thread(() -> answer(server)).start();
            DnsInfo info = bg(() -> mCore.genDnsResolvers(Collections.singletonList("dns://127.0.0.1"))
                    .get(0).resolver("player.example", 2000));
            assertEquals(Arrays.asList("192.0.2.7", "192.0.2.8"), info.ips);
            // The shortest A record ttl (60 s) sets the expiry.
            long left = info.timeoutAt - SystemClock.uptimeMillis();
            // Rounds the milliseconds left up to whole seconds: 59950 ms gives (59950 + 999) /
            // 1000 = 60, and 60000 ms gives 60 too.
            assertEquals(60, (left + 999) / 1000);
        }
    }

    @Test
    public void apiBaseRetriesFailedRequest() throws Exception {
        // Kept in an array so the anonymous class can change the count.
        int[] calls = {0};
        ApiBase<Long> api = new ApiBase<Long>("get_app_list_v2") {
            @Override
            protected Long requestApi(NetCore engine) throws Throwable {
                // Only the first call fails; every later call fetches the app list from the
                // backend.
                if (calls[0]++ == 0) {
                    throw new NetCoreException(2, 13, "socket timeout");
                }
                return getAppList("/dsadm/api/json");
            }
        };
        Long[] result = {null};
        // A failure leaves the result null, so the loop runs out and the assertion below fails.
        api.makeRequest((ashy.earl.net.Callback<Long, NetCoreException>) (r, e) -> result[0] = r);
        // Each round moves the main looper 1 s ahead in virtual time and sleeps 10 ms in real
        // time, so the retry delay can pass and the worker's reply can arrive, for at most 600
        // rounds.
        for (int i = 0; i < 600 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(10);
        }
        assertEquals(3L, (long) result[0]);
        // Exactly two calls: the failure and one retry.
        assertEquals(2, calls[0]);
    }

    private Long getAppList(String path) throws NetCoreException {
        // Screen 10002 is the one the seeded backend answers with last_version 3.
        return mCore.requestApi("GC", path, "get_app_list_v2", "{\"screen_id\":10002}",
                LAST_VERSION, ErrorHandler.DEFALT_NODE_ERROR);
    }

    /**
     * Returns the NetCoreException that bg rethrows. Any other exception propagates, and a normal
     * return fails the test.
     */
    private NetCoreException requestFails(Callable<?> call) throws Exception {
        try {
            bg(call);
        } catch (NetCoreException e) {
            return e;
        }
        // fail throws AssertionError, so the null below is never returned.
        fail("no NetCoreException");
        return null;
    }

    /** NetCore refuses the main thread: runs the call on another (up to 60 s) while the main looper idles. */
    private static <T> T bg(Callable<T> call) throws Exception {
        // The FutureTask keeps the call's result or exception for get.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // 6000 rounds of idle plus a 10 ms sleep put the wait near 60 s of real time.
        for (int i = 0; i < 6000 && !task.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        try {
            // If the task is still running when the rounds run out, the 1 ms get throws
            // TimeoutException instead of blocking.
            return task.get(1, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // Rethrows the call's own exception so callers can catch NetCoreException directly.
            throw (Exception) e.getCause();
        }
    }

    /** One answer: a CNAME to cdn.example, then its two A records (ttl 60 s and 120 s). */
    private static void answer(DatagramSocket server) {
        try {
            DatagramPacket query = new DatagramPacket(new byte[512], 512);
            server.receive(query);
            // The reply reuses the query's n bytes as its start and appends the records after
            // them.
            int n = query.getLength();
            byte[] cname = {3, 'c', 'd', 'n', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0};
            // The size is the query, a 12-byte head for the CNAME record, the CNAME name, and then
            // two 16-byte A records.
            byte[] out = new byte[n + 12 + cname.length + 2 * 16];
            System.arraycopy(query.getData(), 0, out, 0, n);
            out[2] = (byte) 0x81;
            out[3] = (byte) 0x80;
            // Sets the record count to 3, to match the three records appended below.
            out[7] = 3;
            byte[] first = {(byte) 0xc0, 12, 0, 5, 0, 1, 0, 0, 1, 44, 0, (byte) cname.length};
            System.arraycopy(first, 0, out, n, 12);
            System.arraycopy(cname, 0, out, n + 12, cname.length);
            // p moves through the output, and each pass writes one 16-byte A record and advances p
            // by 16.
            int p = n + 12 + cname.length;
            for (int i = 0; i < 2; i++, p += 16) {
                // The ttl byte is 60 * (i + 1), which gives 60 and then 120. The last address byte
                // is 7 + i, which gives the .7 and .8 addresses the test expects.
                byte[] a = {(byte) (0xc0 | ((n + 12) >> 8)), (byte) (n + 12), 0, 1, 0, 1, 0, 0, 0,
                        (byte) (60 * (i + 1)), 0, 4, (byte) 192, 0, 2, (byte) (7 + i)};
                System.arraycopy(a, 0, out, p, 16);
            }
            server.send(new DatagramPacket(out, out.length, query.getSocketAddress()));
        } catch (Exception e) {
            // Wraps any failure as unchecked, since a Runnable lambda cannot throw checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    private static void copy(File from, File to) throws Exception {
        // The copy recurses into subdirectories. Files.copy throws if a target file already
        // exists, and the fresh temp directory prevents that.
        to.mkdirs();
        // If stubs/data/backend is missing from the working directory, listFiles returns null and
        // this loop throws NullPointerException.
        for (File f : from.listFiles()) {
            if (f.isDirectory()) {
                copy(f, new File(to, f.getName()));
            } else {
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
            }
        }
    }
}
