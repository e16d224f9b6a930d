/*
 * Exercises the player's two client APIs against PlayerService and PlayerServiceNew, both running
 * in the test process. installPlayer registers the com.dorsazo.player package and maps an explicit
 * intent for each service to that service's binder, so the clients' bindService calls reach them.
 * IPC state callbacks, async answers and PlayCachedItemListener events are all appended to mEvents
 * as short strings. Each test drains the main looper before checking their order. A section plays
 * only after setShowpadSectionsAsync has cached it.
 */
package com.dorsazo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Params2;
import ashy.earl.ipc.IpcException;

import com.dorsazo.player.app.PlayerIpcClient;
import com.dorsazo.player.client.PlayCachedItemListener;
import com.dorsazo.player.client.PlayerClient;
import com.dorsazo.player.client.data.AnimationInfo;
import com.dorsazo.player.client.data.PlayInfo;
import com.dorsazo.player.data.IpcSection;
import com.dorsazo.player.data.IpcSectionState;
import com.dorsazo.player.server.PlayerService;
import com.dorsazo.player.server.PlayerServiceNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A plain host app: the player stand-in is installed before the clients first bind. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerClientsTest {
    /**
     * Every callback below appends here; answer reaches it through the test instance that
     * Earl.bind supplies.
     */
    private final List<String> mEvents = new ArrayList<>();

    /** Installs the player stand-in and lets bindService reach its two services. */
    @Before
    public void installPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        // A PackageInfo with only a name is enough for the package manager to report
        // com.dorsazo.player as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.dorsazo.player";
        shadowOf(app.getPackageManager()).installPackage(info);
        bind(app, PlayerService.class);
        bind(app, PlayerServiceNew.class);
    }

    private static void bind(Application app, Class<? extends Service> service) {
        // The service is created and its onBind binder is handed over at once, so a client that
        // binds with this intent gets that binder in-process.
        Intent intent = new Intent().setClassName("com.dorsazo.player", service.getName());
        // per intent: the player has two services
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.dorsazo.player", service.getName()),
                Robolectric.buildService(service, intent).create().get().onBind(intent));
    }

    /**
     * Runs the tasks already due on the main looper, which includes the IPC answers queued by the
     * previous call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the type and id are set; the server matches a play to a cached section by this pair, as
     * the id 8 case shows.
     */
    private static IpcSection section(String type, long id) {
        IpcSection section = new IpcSection();
        section.sectionType = type;
        section.sectionId = id;
        return section;
    }

    private static IpcSectionState state(String type, long id) {
        IpcSectionState state = new IpcSectionState();
        state.sectionType = type;
        state.sectionId = id;
        return state;
    }

    /**
     * The closure target "answer": p1 is the Boolean result and p2 is the IpcException or null. It
     * records "result" with the value, or "error" with the description.
     */
    private static final Method2_0<PlayerClientsTest, Void, Boolean, IpcException> answer
            = new Method2_0<PlayerClientsTest, Void, Boolean, IpcException>(PlayerClientsTest.class, "answer") {
        @Override
        public Void run(PlayerClientsTest test, Params2<Boolean, IpcException> params) {
            test.mEvents.add(params.p2 == null ? "result " + params.p1 : "error " + params.p2.description);
            return null;
        }
    };

    /**
     * Gives each play command its own listener instance, all of them reporting into mEvents.
     */
    private PlayCachedItemListener listener() {
        return new PlayCachedItemListener() {
            @Override
            public void onPlayStateChanged(int state) {
                mEvents.add("state " + state);
            }

            @Override
            public void onPlayError(int errorCode, String err) {
                mEvents.add("error " + errorCode);
            }
        };
    }

    @Test
    public void cachesSectionsAndStartsPlayOfACachedOne() {
        PlayerIpcClient client = new PlayerIpcClient();
        // The state callback records each connection state, and states 2 and 3 arrive on the first
        // idle.
        client.setup(RuntimeEnvironment.getApplication(), state -> mEvents.add("ipc " + state));
        idle();
        assertEquals("[ipc 2, ipc 3]", mEvents.toString()); // connecting, connected
        // Cleared so that the answers below start at index 0.
        mEvents.clear();

        // Caches one template section with id 7; its answer arrives on the next idle.
        client.setShowpadSectionsAsync(Collections.singletonList(section("template", 7)), Earl.bind(answer, this));
        idle();
        // Section 7 is cached, so this play answers true; section 8 below was never cached.
        client.startPlayAsync(state("template", 7), PlayerIpcClient.TYPE_SHOW_PAD_REPEAT_PLAY, Earl.bind(answer, this));
        idle();
        client.startPlayAsync(state("template", 8), PlayerIpcClient.TYPE_SHOW_PAD_REPEAT_PLAY, Earl.bind(answer, this));
        idle();

        assertEquals("result true", mEvents.get(0));
        assertEquals("result true", mEvents.get(1));
        // GridItem re-caches on this text
        assertTrue(mEvents.get(2), mEvents.get(2).startsWith("error Can't find"));
    }

    @Test
    public void playsASectionThenNextPreviousAndResume() {
        PlayerIpcClient ipcClient = new PlayerIpcClient();
        ipcClient.setup(RuntimeEnvironment.getApplication(), state -> { });
        // PlayerClient is a singleton set up on the same app, and one idle connects both clients.
        PlayerClient.get().initPlayerClient(RuntimeEnvironment.getApplication());
        idle();
        List<IpcSection> sections = new ArrayList<>();
        sections.add(section("template", 1));
        sections.add(section("template", 2));
        // Sections 1 and 2 are both cached, so next and previous each have a neighbour to move to.
        ipcClient.setShowpadSectionsAsync(sections, Earl.bind(answer, this));
        idle();
        mEvents.clear();

        AnimationInfo animation = new AnimationInfo(AnimationInfo.TYPE_ALPHA, 300);
        PlayerClient.get().playSection(new PlayInfo.ItemInfo("template", 1), animation,
                new PlayInfo.PlayControl(PlayInfo.PlayControl.PLAY_COUNT_REPEATE, 0, 0), listener());
        PlayerClient.get().playNext(animation, listener());
        PlayerClient.get().playPre(animation, listener());
        PlayerClient.get().resumePlay(animation, listener());
        // All four commands are queued before a single idle, and the grouping below expects each
        // command's three states to arrive together, not interleaved.
        idle();
        // Four groups of states 1, 2 and 3, one group for each command.
        assertEquals(Collections.nCopies(4, "state 1,state 2,state 3").toString(), group(mEvents));

        // a section never cached: the error state, then NOT_CACHED
        mEvents.clear();
        // Section 9 was never cached, and this call passes a null PlayControl.
        PlayerClient.get().playSection(new PlayInfo.ItemInfo("template", 9), animation, null, listener());
        idle();
        // Only state 4 and then the NOT_CACHED error arrive, with no states 1 to 3 for a failed
        // play.
        assertEquals("[state 4, error " + PlayCachedItemListener.ERROR_NOT_CACHED + "]", mEvents.toString());
    }

    /** Joins each listener's three states into one entry. */
    private static String group(List<String> events) {
        List<String> groups = new ArrayList<>();
        // Steps by 3 and drops a trailing group of fewer than three events: 12 events give 4
        // groups, and 13 events also give 4.
        for (int i = 0; i + 2 < events.size(); i += 3) {
            groups.add(events.get(i) + "," + events.get(i + 1) + "," + events.get(i + 2));
        }
        return groups.toString();
    }
}
