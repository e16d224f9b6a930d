package ashy.earl.common.app;

import java.util.ArrayList;

/**
 * A part of the app that starts once. A module may wait on another with initAfter: its init runs
 * when that module calls markInited. Used on the main thread only.
 */
public abstract class Module {
    private boolean mInited;
    private final ArrayList<Module> mWaitingModules = new ArrayList<>();

    protected abstract void init();

    /**
     * Runs init now if dep is already inited, else once dep calls markInited.
     */
    protected final void initAfter(Module dep) {
        if (dep.mInited) {
            init();
            return;
        }
        dep.mWaitingModules.add(this);
    }

    protected void markInited() {
        if (mInited)
            return;
        mInited = true;
        ArrayList<Module> waiting = new ArrayList<>(mWaitingModules);
        mWaitingModules.clear();
        for (Module module : waiting) {
            module.init();
        }
    }

    public boolean isInited() {
        return mInited;
    }
}
