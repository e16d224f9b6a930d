/*
 * An idle-timeout timer that calls a listener once no input has been seen for the configured
 * number of seconds. startTimer records a start in uptime milliseconds and schedules a message on
 * the main looper. When that message arrives, the callback asks the shared static input-time
 * fetcher for the last input time. It then either fires the listener or restarts the countdown
 * from that input. pauseTimer cancels the pending message and records the pause moment, and
 * resumeTimer schedules only the remaining time. releaseTimer drops the listener and sets
 * startTime to -1, which pauseTimer, resumeTimer and resetTimer treat as inactive.
 */
package com.dorsazo.launch.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import ashy.earl.common.util.L;

import com.dorsazo.base.util.Util;

import java.util.Arrays;

public class TimerTool {
    private static final String TAG = "TimerUtil";
    private static final int ACTION_REST_TIMER = 1001;
    private static InputTimeFetcher sInputTimeFetcher = new MagicShellInputTimeFetcher();
    private final long mDelayTime;
    private long startTime;
    private long pauseTime;
    private TimerOutImpl mListener;
    private Handler.Callback mCallBack = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == ACTION_REST_TIMER) {
                long lastEventsTime  = sInputTimeFetcher.getLastInputTime(mDelayTime);
                long currentTime = SystemClock.uptimeMillis();
                L.i("launch", "~ %s [ACTION_REST_TIMER]   lastEventsTime=%d  currentTime=%d delayTime=%d",
                        TAG, lastEventsTime, currentTime, mDelayTime);
                // Idle long enough: fire the listener. Otherwise the countdown restarts from the
                // last input, so it fires mDelayTime after that input. Example: delay 30000, last
                // input 100000, now 120000; 20000 is below 30000, so startTime becomes 100000 and
                // setTimer waits 30000 - 20000 = 10000 ms.
                if (SystemClock.uptimeMillis() - lastEventsTime >= mDelayTime) {
                    if (mListener != null) {
                        mListener.onTimerOut();

                    }
                }else {
                    startTime = lastEventsTime;
                    setTimer();
                }
            }
            return false;
        }
    };
    private Handler mHandler = new Handler(Looper.getMainLooper(), mCallBack);

    public TimerTool(long delayTime) {
        // Converts seconds to milliseconds in long arithmetic, so no int overflow occurs. 30 gives
        // 30000. Zero or negative gives Integer.MAX_VALUE seconds, which in practice never fires.
        mDelayTime = (delayTime > 0L ? delayTime : Integer.MAX_VALUE) * 1000L;
    }

    public void releaseTimer() {
        mListener = null;
        startTime = -1L;
        mHandler.removeMessages(ACTION_REST_TIMER);

    }

    public void startTimer(TimerOutImpl listener) {
        mListener = listener;
        startTime = SystemClock.uptimeMillis();
        setTimer();

    }


    public void resumeTimer() {
        if (startTime < 0) {
            L.d("launch", "~ %s resumeTimer   timer tool no work return ", TAG);
            return;
        }
        if (pauseTime == 0) {
            L.d("launch", "~ %s pauseTimer  have no pause ",  TAG);
            return;
        }
        // Remaining time is the delay minus what elapsed between the start and the pause.
        // pauseTimer may have moved startTime up to the last input. Example: delay 30000, start
        // 1000, pause 21000 gives 10000 ms.
        long resumeTime = mDelayTime - (pauseTime - startTime);
        mHandler.sendEmptyMessageDelayed(ACTION_REST_TIMER, resumeTime);
        pauseTime = 0;


    }

    public void resetTimer() {
        if (startTime < 0) {
            L.w("launch", "~ %s resumeTimer   timer tool no work return ",  TAG);
            return;
        }
        // A paused timer ignores resets; only resumeTimer restarts it.
        if (pauseTime != 0) {
            L.w("launch", "~ %s resetTimer  have pause early", TAG);
            return;
        }
        setTimer();

    }

    private void setTimer() {
        // Clears any pending message first, so at most one countdown is queued.
        mHandler.removeMessages(ACTION_REST_TIMER);
        long currentTime = SystemClock.uptimeMillis();
        long reportEvents = currentTime - startTime;
        // This can be negative once startTime is older than the delay. Handler clamps a negative
        // delay to zero, so the check runs at once.
        long nextReport = mDelayTime - reportEvents;
        mHandler.sendEmptyMessageDelayed(ACTION_REST_TIMER, nextReport);

    }

    public void pauseTimer() {
        if (startTime < 0) {
            L.d("launch", "~ %s resumeTimer   timer tool no work return ",  TAG);
            return;
        }
        if (pauseTime > 0L) {
            L.d("launch", "~ %s pauseTimer  have pause early", TAG);
            return;
        }
        pauseTime = SystemClock.uptimeMillis();
        // Passing 0 makes the built-in fetcher query fresh input data instead of using its cache.
        long lastInputTime = sInputTimeFetcher.getLastInputTime(0);
        if (lastInputTime > startTime) {
            startTime = lastInputTime;
        }
        mHandler.removeMessages(ACTION_REST_TIMER);

    }

    public interface TimerOutImpl {
        public void onTimerOut();

    }

    public interface InputTimeFetcher {
        public long getLastInputTime(long olderThan);
    }

    private static class MagicShellInputTimeFetcher implements InputTimeFetcher {
        private long mLastCheckTime;
        private long mLastEventTime;
        @Override
        public long getLastInputTime(long olderThan) {
            long uptime = SystemClock.uptimeMillis();
            // The cached event time is reused only when olderThan is nonzero and a check happened
            // within the last 100 ms. It also needs a cached event that is no older than
            // olderThan. Any failed condition triggers a new query.
            if (olderThan == 0 || mLastCheckTime == 0 || uptime - mLastCheckTime > 100 || mLastEventTime == 0 || uptime - mLastEventTime > olderThan) {
                String[] args = LaunchUtil.parseDumpsysInputEvent();
                L.d("launch", "%s~ getLastInputTime[olderthan:%d]: %s",
                        TAG, olderThan, Arrays.toString(args));
                if (args != null && args.length > 1) {
                    // The second field is read as milliseconds since the last input event and
                    // subtracted from uptime below. Unparseable text becomes 0.
                    float dt = Util.String2Float(args[1], 0.0F);
                    if (dt <= 0) {
                        // Without a positive value, the cache is left alone and the time of the
                        // last successful check is returned.
                        return mLastCheckTime;
                    } else {
                        mLastCheckTime = uptime;
                        mLastEventTime = uptime - (long) dt;
                        return mLastEventTime;
                    }
                } else {
                    // Returns 0 when the data can't be parsed. The timer callback then sees the
                    // full uptime as idle time and normally fires.
                    return 0;
                }
            } else {
                return mLastEventTime;
            }
        }
    }

}
