/*
 * Checks that ApiTask retries a failed request after the retry policy's delay and reports only the
 * final outcome. The request fails the first time and answers the second time, and the policy
 * retries on any error. The callback stores the result and the error in fields. settle() gives the
 * api thread real time and runs what it posted, while idleFor moves the main looper's clock to
 * cross the backoff.
 */
package ashy.earl.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ashy.earl.common.app.App;
import ashy.earl.common.util.DefaultNetworkRetryPolicy;
import ashy.earl.common.util.Retryable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ApiTaskTest {
    /**
     * Atomic because request() runs on the api thread and the test thread reads the count.
     */
    private final AtomicInteger mRequests = new AtomicInteger();
    private String mResult;
    private IOException mError;

    /**
     * The api loop is a real thread: give it time, then run what it posted to the main loop.
     */
    private void settle() throws InterruptedException {
        // 30 rounds of 10 ms, about 300 ms of wall time, which never moves the looper clock.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void failedRequestIsRetriedAfterTheBackoffThenAnswers() throws InterruptedException {
        // App is set up with the application before its loops are used.
        App.appOnCreate(RuntimeEnvironment.getApplication());
        AbsApiBase<String, String, IOException> api =
                new AbsApiBase<String, String, IOException>("get_test") {
                    @Override
                    public String request(String engine) throws IOException {
                        if (mRequests.incrementAndGet() == 1)
                            throw new IOException("timeout");
                        return engine + " answered on " + Thread.currentThread().getName();
                    }

                    @Override
                    public IOException convertError(Throwable error) {
                        return (IOException) error;
                    }
                };
        DefaultNetworkRetryPolicy<IOException> policy = new DefaultNetworkRetryPolicy<IOException>() {
            @Override
            protected boolean shouldRetry(Retryable<? super IOException> retryable,
                    IOException error) {
                // Retrying on every error makes the first timeout lead to a retry.
                return true;
            }
        };
        // "server" is the engine handed to request(), so it begins the answer text.
        new ApiTask<>("server", api, (result, error) -> {
            mResult = result;
            mError = error;
        }, policy, App.getApiLoop(), App.getMainLoop(), "test", "Api").go();

        // the first try fails; the retry waits 5 s and the callback hears nothing meanwhile
        settle();
        // 4.9 s of looper time stays short of the 5 s backoff, so there is still one request and
        // no result; the wait is timed on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        settle();
        assertEquals(1, mRequests.get());
        assertNull(mResult);
        // The last 100 ms reaches the full 5000 ms, so the retry runs on the api thread, whose
        // name "api" ends the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
        assertEquals(2, mRequests.get());
        assertEquals("server answered on api", mResult);
        assertNull(mError);
    }
}
