/*
 * Checks that RarTask runs its work closure on the loop it is posted to and hands the result, or
 * the thrown exception, to the reply closure on the main thread. work records its thread name and
 * throws when that name is "db"; reply records its own thread and both params, one of which is
 * null. runOn posts a new RarTask and polls up to 500 times, 10 ms apart, idling the main looper
 * so the reply can run.
 */
package ashy.earl.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.closure.Params2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RarTaskTest {
    private String mWorkThread;
    private Thread mReplyThread;
    private String mResult;
    private Throwable mError;

    private static final Method0_0<RarTaskTest, String> work =
            new Method0_0<RarTaskTest, String>(RarTaskTest.class, "work") {
                @Override
                public String run(RarTaskTest self, Params0 p) {
                    self.mWorkThread = Thread.currentThread().getName();
                    // The db loop's thread is expected to be named "db", so the second run takes
                    // the error path.
                    if (self.mWorkThread.equals("db"))
                        throw new IllegalStateException("no db");
                    return "done on " + self.mWorkThread;
                }
            };

    private static final Method2_0<RarTaskTest, Void, String, RuntimeException> reply =
            new Method2_0<RarTaskTest, Void, String, RuntimeException>(RarTaskTest.class, "reply") {
                @Override
                public Void run(RarTaskTest self, Params2<String, RuntimeException> p) {
                    self.mReplyThread = Thread.currentThread();
                    self.mResult = p.p1;
                    self.mError = p.p2;
                    return null;
                }
            };

    private void runOn(MessageLoop loop) throws InterruptedException {
        // Cleared so the poll below waits for this run's reply rather than stopping on the
        // previous one.
        mReplyThread = null;
        loop.postTask(new RarTask(Earl.bind(work, this), Earl.bind(reply, this)));
        for (int i = 0; i < 500 && mReplyThread == null; i++) {
            Thread.sleep(10);
            // The reply comes through the main looper, which runs only when the test thread idles
            // it here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void answersOnTheCallersLoopWithResultOrError() throws InterruptedException {
        runOn(App.getBgLoop());
        // The bg loop's thread is expected to be named "bg", which also forms the result text
        // "done on bg".
        assertEquals("bg", mWorkThread);
        assertSame(Looper.getMainLooper().getThread(), mReplyThread);
        assertEquals("done on bg", mResult);
        assertNull(mError);

        runOn(App.getDbLoop());
        assertSame(Looper.getMainLooper().getThread(), mReplyThread);
        // On failure the result param is null and the exception arrives unchanged as the second
        // param.
        assertNull(mResult);
        assertEquals("no db", mError.getMessage());
    }
}
