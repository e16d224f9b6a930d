/* Stand-in for the player app's com.dorsazo.player/.server.PlayerService (not available here): over ashy.earl.ipc it keeps the sections it is given to cache and starts play of a cached one, showing its play screen. */
package com.dorsazo.player.server;

import android.content.Context;
import android.content.Intent;

import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Method3_0;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.closure.Params3;
import ashy.earl.ipc.IpcClosure;
import ashy.earl.ipc.IpcException;
import ashy.earl.ipc.IpcInvoker;
import ashy.earl.ipc.IpcService;

import com.dorsazo.player.data.IpcSection;
import com.dorsazo.player.data.IpcSectionState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayerService extends IpcService {
    /**
     * Sections cached, by sectionType/sectionId, in the order they were given; PlayerServiceNew
     * plays from the same cache.
     */
    static final Map<String, IpcSection> sCached = new LinkedHashMap<>();
    /**
     * Key of the section playing, or null.
     */
    static String sPlaying;

    static String key(String sectionType, long sectionId) {
        return sectionType + "/" + sectionId;
    }

    /** The player app brings its play screen to the front with the section it plays. */
    static void show(Context context, String key) {
        System.out.println("player: play " + key);
        context.startActivity(new Intent().setClassName("com.dorsazo.player", "com.dorsazo.player.PlayActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static synchronized List<String> cachedKeys() {
        return new ArrayList<>(sCached.keySet());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // No loop: the calls run on the binder thread that brings them.
        getIpcInvoker().registIpcMethod(-2, setShowpadSections, this, null);
        getIpcInvoker().registIpcMethod(-4, startPlay, this, null);
    }

    private void setShowpadSections(IpcClosure closure, List<IpcSection> sections) {
        synchronized (PlayerService.class) {
            for (IpcSection section : sections) {
                sCached.put(key(section.sectionType, section.sectionId), section);
            }
        }
        System.out.println("player: cached " + cachedKeys());
        closure.postResult(Boolean.TRUE);
    }

    private void startPlay(IpcClosure closure, IpcSectionState state, Integer type) {
        String key = key(state.sectionType, state.sectionId);
        synchronized (PlayerService.class) {
            if (!sCached.containsKey(key)) {
                closure.postError(new IpcException(IpcException.TYPE_UNKNOW, "Can't find section " + key));
                return;
            }
            sPlaying = key;
        }
        show(this, key);
        closure.postResult(Boolean.TRUE);
    }

    @Override
    protected void onClientGone(IpcInvoker.IpcImpl serverIpc, int callerUid) {
    }

    private static final Method2_0<PlayerService, Void, IpcClosure, List<IpcSection>> setShowpadSections
            = new Method2_0<PlayerService, Void, IpcClosure, List<IpcSection>>(PlayerService.class, "setShowpadSections") {
        @Override
        public Void run(PlayerService service, Params2<IpcClosure, List<IpcSection>> params) {
            service.setShowpadSections(params.p1, params.p2);
            return null;
        }
    };

    private static final Method3_0<PlayerService, Void, IpcClosure, IpcSectionState, Integer> startPlay
            = new Method3_0<PlayerService, Void, IpcClosure, IpcSectionState, Integer>(PlayerService.class, "startPlay") {
        @Override
        public Void run(PlayerService service, Params3<IpcClosure, IpcSectionState, Integer> params) {
            service.startPlay(params.p1, params.p2, params.p3);
            return null;
        }
    };
}
