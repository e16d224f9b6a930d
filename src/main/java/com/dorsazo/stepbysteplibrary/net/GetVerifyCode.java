/*
 * A lazily created singleton that fetches the device's binding verification code, only while the
 * current screen info has a positive id and is not bound. Every screen info or fetch-state change
 * from ScreenClient, plus construction, runs scheduleRefetch. That method either cancels pending
 * work (bound), waits while the stored expiry is still ahead, or starts a request.
 * didGotVerifyCode stores the code and expiry in shared preferences, notifies the listener and
 * reschedules. mApiTask holds the one pending request or delayed retry, and while it is set no new
 * work is scheduled.
 */
package com.dorsazo.stepbysteplibrary.net;

import ashy.earl.common.app.App;
import ashy.earl.common.task.Task;
import ashy.earl.common.util.L;

import com.dorsazo.base.util.SharedPreferencesUtils;
import com.dorsazo.data.ScreenFetchState;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.net.ApiBase;
import com.dorsazo.net.ErrorHandler;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.net.ResultParser;
import com.dorsazo.screen.ScreenClient;
import com.dorsazo.screen.ScreenListener;
import com.dorsazo.stepbysteplibrary.R;
import com.dorsazo.stepbysteplibrary.listener.VerifyCodeChangeListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取设备验证码（仅在设备未绑定时请求）
 * 验证码未过期时延时重试：出错后30s，成功后15min
 */

public class GetVerifyCode {
    private static final String TAG = "GetVerifyCode";

    /**
     * Single listener; when null, results and repeated failures are only stored or counted, never
     * reported.
     */
    private VerifyCodeChangeListener verifyCodeChangeListener;

    /**
     * Volatile so the lock-free read in get() sees a fully constructed instance published inside
     * the synchronized block.
     */
    private static volatile GetVerifyCode instance;

    private final ScreenClient mScreenClient;
    /**
     * Pending request or delayed retry; cleared by each callback before it reschedules, otherwise
     * scheduleRefetch would return early forever.
     */
    private Task mApiTask;

    /**
     * Wait used while a stored code has not yet expired: 120 s until the first result, then 30 s
     * after a failure or 15 min after a success.
     */
    private long mRetryDelay = 120 * 1000;
    /**
     * Consecutive failures; reset only on a parsed success or when the listener is told.
     */
    private int mErrorCount;

    public static GetVerifyCode get() {
        GetVerifyCode instance = GetVerifyCode.instance;
        if (instance != null)
            return instance;
        synchronized (GetVerifyCode.class) {
            if (GetVerifyCode.instance == null)
                GetVerifyCode.instance = new GetVerifyCode();
        }
        return GetVerifyCode.instance;
    }

    public GetVerifyCode() {
        mScreenClient = ScreenClient.get();
        mScreenClient.addListener(new ScreenListener() {
            @Override
            public void onScreenInfoChanged(ScreenInfo info, String what) {
                scheduleRefetch();
            }

            @Override
            public void onScreenFetchStateChanged(ScreenFetchState state) {
                scheduleRefetch();
            }
        });
        scheduleRefetch();
        L.d("GetVerifyCode", "inited...");
    }

    /**
     * Does nothing when info is null or has no positive id, so fetching waits for the next screen
     * change.
     */
    private void scheduleRefetch() {
        ScreenInfo info = mScreenClient.getScreenInfo();
        L.d(TAG, "scheduleRefetch:_" + info);
        if (info != null && info.id > 0) {
            if (info.bind) {
                if (mApiTask != null)
                    mApiTask.cancel();
                mApiTask = null;
            } else {
                if (mApiTask != null)
                    return;
                long expiredTm = SharedPreferencesUtils.getInstance().getLong("expired_tm");
                L.d(TAG, "scheduleRefetch:_" + expiredTm);
                long timeNow = System.currentTimeMillis();
                L.d(TAG, "scheduleRefetch:_timeNow" + timeNow);
                // expired_tm is compared in seconds: now 5,000,000 ms becomes 5,000 s, so a stored
                // 5,600 still counts as valid and only a delayed recheck is posted; 0 or a past
                // value requests a new code.
                if (expiredTm > 0 && timeNow / 1000 < expiredTm) {
                    L.d(TAG, "scheduleRefetch:_timeNotReady");
                    mApiTask = App.getMainLoop().postTaskDelayed(new Task() {
                        @Override
                        public void run() {
                            mApiTask = null;
                            L.d(TAG, "do retry: scheduleRefetch");
                            scheduleRefetch();
                        }
                    }, mRetryDelay);
                } else {
                    L.d(TAG, "scheduleRefetch get new code ");
                    mApiTask = new ApiGetVerifyCode(info.id).makeRequest(this::didGotVerifyCode);
                }
            }
        }
    }

    /**
     * Runs as the request callback; clears mApiTask first so the retry or reschedule below can set
     * it again.
     */
    private void didGotVerifyCode(String result, NetCoreException error) {
        mApiTask = null;
        if (error != null) {
            mErrorCount = mErrorCount + 1;
            // On the tenth consecutive error the listener gets the localized network message and
            // the count restarts; with no listener the count keeps growing and reports on the next
            // error once one is set.
            if (mErrorCount >= 10) {
                if (verifyCodeChangeListener != null) {
                    String exceptionMessage = App.getAppContext().getString(R.string.net_exception_check);
                    verifyCodeChangeListener.onGetVerifyCodeException(exceptionMessage);
                    mErrorCount = 0;
                }
            }
            mRetryDelay = 30 * 1000;
            postRetry();
            return;
        }
        // A parse failure is logged and retried after 30 s, like an error. Otherwise the counter
        // resets and the delay becomes 15 min.
        try {
            JSONObject object = new JSONObject(result);
            String verifyCode = object.getString("verify_code");
            long expiredTm = object.getLong("expired_tm");

            SharedPreferencesUtils.getInstance().putString("verifyCode", verifyCode);
            SharedPreferencesUtils.getInstance().putLong("expired_tm", expiredTm);
            if (verifyCodeChangeListener != null) {
                verifyCodeChangeListener.onVerifyCodeChange(verifyCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mRetryDelay = 30 * 1000;
            postRetry();
            return;
        }
        mErrorCount = 0;
        mRetryDelay = 15 * 60 * 1000;
        // Rechecks at once: a freshly stored future expiry turns this into a 15 min delayed check,
        // an already past one triggers another request immediately.
        scheduleRefetch();
    }

    /**
     * Posts a delayed scheduleRefetch after mRetryDelay, so bind state and expiry are re-evaluated
     * rather than blindly re-requested.
     */
    private void postRetry() {
        mApiTask = App.getMainLoop().postTaskDelayed(new Task() {
            @Override
            public void run() {
                mApiTask = null;
                scheduleRefetch();
            }
        }, mRetryDelay);
    }
    /**
     * Request for the bind verification code of one screen; its result is the raw response JSON as
     * a string, parsed later for verify_code and expired_tm.
     */
    private static class ApiGetVerifyCode extends ApiBase<String> {
        private final long mScreenId;

        public ApiGetVerifyCode(long screenId) {
            super("get_bind_verify_code");
            mScreenId = screenId;
        }

        @Override
        protected String requestApi(NetCore API) throws Throwable {
            // Body is {"screen_id": id}; a failing put is only printed, and the request still goes
            // out.
            JSONObject data = new JSONObject();
            try {
                data.put("screen_id", mScreenId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return API.requestApi("GC", "/geo/api_digital_signage/json", "get_bind_verify_code", data.toString(), new ResultParser.JSONResultParser<String>() {
                @Override
                protected String parse(JSONObject result) throws Throwable {
                    return result.toString();
                }
            }, ErrorHandler.DEFALT_NODE_ERROR);
        }
    }

    /**
     * Replaces any previous listener; pass null to stop callbacks.
     */
    public void setVerifyCodeChangeListener(VerifyCodeChangeListener verifyCodeChangeListener) {
        this.verifyCodeChangeListener = verifyCodeChangeListener;
    }

}
