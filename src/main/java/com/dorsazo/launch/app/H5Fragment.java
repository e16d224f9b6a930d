/*
 * Shows a local HTML page in a DorsazoWebView under a cover image until the page has rendered.
 * newInstance stores the paths in the arguments; onViewCreated builds the web view, shows the
 * cover and loads rootPath plus htmlName. When loading finishes, a task on the main loop fades the
 * cover out 400 ms later. The page calls back into the fragment: onInteractive hands the matching
 * launch grid to LaunchManager, and onLoadData reads stored H5 data and passes it to the page's
 * window.doObtainLoadData. onDestroyView cancels the pending fade and destroys the web view.
 */
package com.dorsazo.launch.app;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.data.ParserUtil;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.task.Task;
import ashy.earl.common.util.L;

import com.dorsazo.base.LaunchHelper;
import com.dorsazo.base.data.GridData;
import com.dorsazo.base.data.H5CoverData;
import com.dorsazo.base.data.LaunchData;
import com.dorsazo.launch.R;
import com.dorsazo.launch.data.InteractiveData;
import com.dorsazo.launch.util.LaunchUtil;
import com.dorsazo.launch.web.DorsazoWebView;
import com.dorsazo.server.base.KvStorage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class H5Fragment extends FragmentBase {

    private DorsazoWebView mDorsazoWebView;
    private ImageView mWebThumbView;
    private FrameLayout mContainer;
    private Context mContext;
    /**
     * The pending fade task, kept so a newer load finish or onDestroyView can cancel it; null when
     * none is pending.
     */
    private Task mRenderFinishTask;
    private TextView mWebLoadText;

    /**
     * Main loop captured in onAttach; the fade task is posted on it.
     */
    private MessageLoop mCreateLoop;

    public static final String ROOT_PATH = "root_path";
    public static final String HTML_NAME = "html_name";
    public static final String JS_NAME = "js_name";
    public static final String BG_H_IMG = "bg_img_h";
    public static final String BG_V_IMG = "bg_img_v";
    public static final String BG_IMG = "bg_img";
    public static final String SCREEN_DIR = "screen_dir";

    public static H5Fragment newInstance(
            String rootPath, String htmlName, String jsName, String hImg, String vImg, boolean screenDir, String coverImg) {

        H5Fragment fragment = new H5Fragment();
        Bundle bundle = new Bundle();
        bundle.putString(ROOT_PATH, rootPath);
        bundle.putString(HTML_NAME, htmlName);
        bundle.putString(JS_NAME, jsName);
        bundle.putString(BG_H_IMG, hImg);
        bundle.putString(BG_V_IMG, vImg);
        bundle.putString(BG_IMG, coverImg);
        bundle.putBoolean(SCREEN_DIR, screenDir);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        mCreateLoop = App.getMainLoop();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.h5_layout, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        mContainer = root.findViewById(R.id.h5_containter);
        mContext = mContainer.getContext();
        mWebThumbView = (ImageView)root.findViewById(R.id.web_thumb);
        mWebLoadText = root.findViewById(R.id.web_load_text);
        // The cover and loading text stay visible until webRenderFinish fades them.
        mWebThumbView.setVisibility(View.VISIBLE);
        mWebLoadText.setVisibility(View.VISIBLE);
        prepareWebPage();
    }

    @Override
    public void onDestroyView() {
        // The fade is cancelled first so it cannot run on a torn-down view. The listener is
        // cleared before the web view is removed and destroyed, so late callbacks no longer reach
        // this fragment.
        cancelPendingOperation();
        if (mDorsazoWebView != null) {
            mDorsazoWebView.setOnWebListener(null);
            mContainer.removeView(mDorsazoWebView.getContentView());
            ((WebView) mDorsazoWebView.getContentView()).destroy();
        }
        super.onDestroyView();
    }

    /**
     * Static binding of webRenderFinish() that Earl.bind ties to one fragment to make a
     * cancellable Task.
     */
    private static final Method0_0<H5Fragment, Void> webRenderFinish =
            new Method0_0<H5Fragment, Void>(H5Fragment.class, "webRenderFinish") {
                @Override
                public Void run(H5Fragment instance, Params0 p) {
                    instance.webRenderFinish();
                    return null;
                }
            };

    private DorsazoWebView.OnWebListener mWebListener =
            new DorsazoWebView.OnWebListener() {
                @Override
                public void onReadyRender(DorsazoWebView webView) {}

                @Override
                public void onLoadFinish(DorsazoWebView webView) {
                    // Any earlier fade still pending is cancelled, so repeated load finishes leave
                    // a single fade, 400 ms after the last one.
                    cancelPendingOperation();
                    mRenderFinishTask = Earl.bind(webRenderFinish, H5Fragment.this).task();
                    mCreateLoop.postTaskDelayed(mRenderFinishTask, 400);
                }

                @Override
                public void onJsCallback(DorsazoWebView webView, String method, Object... para) {
                    // para[0] carries a JSON string, parsed with PARSER_APP_DATA into an AppItem;
                    // a null string, a null item or malformed JSON ends the callback with no
                    // action.
                    if ("onInteractive".equals(method)) {
                        L.w("launch", "onJsCallback method JS_INTERACTIVE  ");
                        String json = (String) para[0];
                        L.w("launch", "onJsCallback method JS_INTERACTIVE  json = %s", json);
                        if (json == null) {
                            L.w("launch", "onJsCallback method JS_INTERACTIVE json null");
                            return;
                        }
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(json);
                            H5CoverData.AppItem appItem = ParserUtil.parseObject(jsonObject, LaunchHelper.PARSER_APP_DATA);
                            if (appItem != null) {
                                doEnterNextAction(appItem);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if ("onLoadData".equals(method)) {
                        L.w("launch", "onJsCallback method JS_LOAD_DATA ");
                        // Reads the h5_data entry asynchronously with CONVERT_H5; didGotData
                        // receives the result for this fragment.
                        KvStorage.get().readDataAsync("h5_data", LaunchHelper.CONVERT_H5, Earl.bind(didGotData, H5Fragment.this));
                    }

                }

                // Returning null lets the web view load the request normally; only favicon URLs
                // get a block response.
                @Override
                public WebResourceResponse shouldInterceptRequest(DorsazoWebView webView, String url) {
                    // Favicon requests get DorsazoWebView's block response instead of being
                    // loaded.
                    if (url != null && url.endsWith("/favicon.ico")) {
                        L.w("launch", "shouldInterceptRequest, ignore favicon url:%s", url);
                        return DorsazoWebView.Factory.blockResponse();
                    }

                    //百度统计
                    if (url != null && url.startsWith("http://hm.baidu.com/")) {
                    }

                    return null;
                }

                @Override
                public void onReceivedError(DorsazoWebView webView, int errCode, DorsazoWebView.ErrorInfo errInfo) {
                    // An SSL error's request waits for an answer: cancel it, as the web view does by default.
                    if (errCode == ERROR_TYPE_SSL) {
                        ((DorsazoWebView.SslErrorInfo) errInfo).sslErrorHandler.cancel();
                    }
                }
            };

    /**
     * Static binding through which readDataAsync delivers the stored data and any error to
     * didGotData.
     */
    private static final Method2_0<H5Fragment, Void, H5CoverData, Throwable> didGotData =
            new Method2_0<H5Fragment, Void, H5CoverData, Throwable>(H5Fragment.class, "didGotData") {
                @Override
                public Void run(H5Fragment instance, Params2<H5CoverData, Throwable> p) {
                    instance.didGotData(p.p1, p.p2);
                    return null;
                }
            };

    /**
     * Converts the data to JSON with PARSER_H5 and calls the page function through a javascript:
     * URL; e.g. data serialised as {"id":1} runs javascript:window.doObtainLoadData({"id":1}). The
     * page must define that function.
     */
    private void didGotData(H5CoverData h5CoverData, Throwable err) {
        JSONObject jsonObject = ParserUtil.toJson(h5CoverData, LaunchHelper.PARSER_H5);
        mDorsazoWebView.loadUrl("javascript:window.doObtainLoadData(" + jsonObject + ")");
    }

    /**
     * Scans the current launch data's clients for the first grid whose gridId equals the item's;
     * that grid is turned into InteractiveData and handed to LaunchManager.handlerInterruptTask.
     * The scan stops at the first match even when the conversion gives null; no launch data, no
     * grids or no match does nothing.
     */
    private void doEnterNextAction(H5CoverData.AppItem item) {
        LaunchData data = LaunchHelper.get().getLaunchData();
        if (data != null) {
            List<GridData> grids = data.clients;
            if (grids != null && grids.size() > 0) {
                Iterator<GridData> iterator = data.clients.iterator();
                while (iterator.hasNext()) {
                    GridData gridData = iterator.next();
                    if (gridData.gridId == item.gridId) {
                        InteractiveData interactiveData = LaunchManager.get().coverGridDataToInteractive(gridData);
                        if (interactiveData != null) {
                            LaunchManager.get().handlerInterruptTask(interactiveData);
                        }
                        return;
                    }
                }
            }
        }
    }

    private void prepareWebPage() {
        // The listener is set before loadUrl so onLoadFinish from this load is not missed; the
        // view fills the container, and a 1920 by 1080 size is passed to maybeScale.
        mDorsazoWebView = LaunchUtil.newCompatibleWebView(mContext);
        mDorsazoWebView.setOnWebListener(mWebListener);
        mContainer.addView(mDorsazoWebView.getContentView(),
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mDorsazoWebView.maybeScale(1920, 1080);
        mDorsazoWebView.resumeTimer();
        // Without arguments the web view is added, but no page is loaded and no cover image is
        // shown.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String rootPath = bundle.getString(ROOT_PATH);
            String htmlName = bundle.getString(HTML_NAME);
            String jsName = bundle.getString(JS_NAME);
            String bg_h_img = bundle.getString(BG_H_IMG);
            String bg_v_img = bundle.getString(BG_V_IMG);
            String bg_img = bundle.getString(BG_IMG);
            // The cover goes through the shared image loader, so pfd: URIs handled in DorsazoApp
            // work here too.
            ImageLoader.getInstance().displayImage(bg_img, mWebThumbView);
            mDorsazoWebView.loadUrl("file:///" + (rootPath + htmlName));
        }
    }

    /**
     * Clears the task reference because this is the task now running, then fades the cover to
     * transparent over 700 ms; at the end the cover and loading text become INVISIBLE, which keeps
     * their layout space.
     */
    private void webRenderFinish() {
        mRenderFinishTask = null;
        if (mWebThumbView != null) {
            mWebThumbView.animate().alpha(0.0f).setDuration(700).setListener(
                    new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mWebThumbView.setVisibility(View.INVISIBLE);
                            mWebLoadText.setVisibility(View.INVISIBLE);
                        }
                    }).start();
        }
    }

    /**
     * With no pending fade this does nothing.
     */
    private void cancelPendingOperation() {
        if (mRenderFinishTask != null) {
            mRenderFinishTask.cancel();
            mRenderFinishTask = null;
        }
    }
}
