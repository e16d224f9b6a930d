/*
 * Checks that a Module waiting on another does not run init() until that one calls markInited(),
 * and that one finished module starts every module chained behind it. Each Step adds its name to
 * the shared mStarted list when init() runs, so the list holds the start order. A Step either
 * marks itself inited inside init() or waits for an explicit done() call.
 */
package ashy.earl.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ModuleTest {
    private final List<String> mStarted = new ArrayList<>();

    private class Step extends Module {
        private final String mName;
        private final boolean mDoneAtOnce;

        Step(String name, boolean doneAtOnce) {
            mName = name;
            mDoneAtOnce = doneAtOnce;
        }

        /**
         * A null argument means no dependency, so init() runs at once; otherwise initAfter decides
         * when init() runs.
         */
        void start(Module after) {
            if (after == null) init();
            else initAfter(after);
        }

        @Override
        protected void init() {
            mStarted.add(mName);
            // screenData is built with true, so once checkSys is done it finishes inside its own
            // init(), and launch and stepByStep start in the same pass.
            if (mDoneAtOnce) markInited();
        }

        void done() {
            markInited();
        }
    }

    @Test
    public void modulesStartAfterTheModuleTheyWaitOn() {
        // the chain the app builds: check-sys, then screen data, then launch and step-by-step
        Step checkSys = new Step("checkSys", false);
        Step screenData = new Step("screenData", true);
        Step launch = new Step("launch", false);
        Step stepByStep = new Step("stepByStep", false);
        checkSys.start(null);
        screenData.start(checkSys);
        launch.start(screenData);
        stepByStep.start(screenData);
        // Only checkSys has started: it never marked itself inited, and the other three wait on it
        // directly or through screenData.
        assertEquals(List.of("checkSys"), mStarted);

        checkSys.done();
        assertEquals(List.of("checkSys", "screenData", "launch", "stepByStep"), mStarted);
        assertTrue(screenData.isInited());

        // waiting on a module already inited starts at once
        new Step("late", false).start(checkSys);
        // mStarted already holds four names, so the late Step's name at index 4 shows its init()
        // ran inside start().
        assertEquals("late", mStarted.get(4));
    }
}
