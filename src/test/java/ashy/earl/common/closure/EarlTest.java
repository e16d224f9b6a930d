/*
 * Checks that Earl.bind turns the static Method2_0 named called into closures that work both as
 * queued tasks and as callbacks. A task gets its params at bind time, and a callback gets them
 * later through setParams or execute. Each run appends "p1:p2" to mCalls, so the list records both
 * the order of calls and the params each call saw.
 */
package ashy.earl.common.closure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ashy.earl.common.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EarlTest {
    private final List<String> mCalls = new ArrayList<>();

    private static final Method2_0<EarlTest, Void, String, Integer> called =
            new Method2_0<EarlTest, Void, String, Integer>(EarlTest.class, "called") {
                @Override
                public Void run(EarlTest self, Params2<String, Integer> params) {
                    self.mCalls.add(params.p1 + ":" + Method.u(params.p2));
                    return null;
                }
            };

    @Test
    public void boundClosuresRunWithTheirParamsOnTheLoop() {
        // as a task: params bound now, the missing one stays null
        App.getMainLoop().postTask(Earl.bind(called, this, "a", 1).task());
        App.getMainLoop().postTask(Earl.bind(called, this, "b").task());
        // as a callback: bound without params, given them later
        Closure2<Void, String, Integer, RuntimeException> callback = Earl.bind(called, this);
        callback.setParams("c", 3);
        App.getMainLoop().postTask(callback);
        // Runs the three posted closures in the order they were posted, giving a:1, b:0 and c:3.
        shadowOf(Looper.getMainLooper()).idle();
        callback.execute("d", 4);
        // execute passed d and 4 for that one call only, so run() falls back to the params from
        // setParams and prints c:3 again.
        callback.run();
        assertEquals(List.of("a:1", "b:0", "c:3", "d:4", "c:3"), mCalls);
    }
}
