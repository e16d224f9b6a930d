/*
 * Implements the web view abstraction over Android's WebView. The constructor enables remote
 * content debugging once per process. It builds a WebView whose onMeasure turns the page size
 * passed to maybeScale into an initial zoom, and it installs the settings, clients and JavaScript
 * bridge. Client callbacks forward page finish, every error kind and request interception to the
 * listener. On API 23 and up, each page finish posts a visual-state request, and its completion
 * reports onReadyRender. Page dialogs and pop-up windows are suppressed. The listener is swapped
 * under this object's lock because interception callbacks run off the main thread.
 */
package com.dorsazo.launch.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ashy.earl.common.util.L;

import java.io.File;

public class FrameworkWebView implements DorsazoWebView {
    private static final String TAG = "FrameworkWebView";
    /**
     * Static, so the debug decision is made by the first instance only and later constructors skip
     * it.
     */
    private static boolean sWebConfiged;
    private final WebView mWebView;
    private EarlJSInterface mJsInterface = new EarlJSInterface(this);
    private OnWebListener mWebListener;

    private int mWebPageOrgWidth;
    private int mWebPageOrgHeight;
    private WebView.VisualStateCallback mVisualStateCallback;
    /**
     * Id of the newest visual-state request; completions carrying an older id are ignored.
     */
    private long mRenderReadyId;

    public FrameworkWebView(Context context) {

        if (!sWebConfiged) {
            sWebConfiged = true;
            File file = new File(context.getFilesDir(), "web_debug");
            // Debugging is on when the "web" tag is loggable at DEBUG or a file named web_debug
            // exists in the app's files directory.
            boolean shouldDebug = Log.isLoggable("web", Log.DEBUG) || file.exists();

            if (shouldDebug) {
                Log.w("Player", "web debug enabled");
            }
            WebView.setWebContentsDebuggingEnabled(shouldDebug);
        }

        mWebView = new WebView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int realWidth = mWebPageOrgWidth;
                int realHeight = mWebPageOrgHeight;

                // A zero dimension means maybeScale hasn't set a page size, so the default scale
                // stays.
                if (realWidth != 0 && realHeight != 0) {
                    int screenWidth = getMeasuredWidth();
                    int screenHeight = getMeasuredHeight();
                    float fMaxWidth = Math.max(screenWidth, screenHeight);
                    float fMinWidth = Math.min(screenWidth, screenHeight);
                    // Long side is compared with long side and short with short, so orientation
                    // doesn't matter. The larger ratio wins so the page covers the view. Example:
                    // view 1920x1200, page 1280x720 gives 1.5 and 1.667, so 1.667 is used.
                    float fMaxScreen = Math.max(fMaxWidth / Math.max(realWidth, realHeight),
                            fMinWidth / Math.min(realWidth, realHeight));
                    // setInitialScale takes a percentage; adding 0.5 before truncating rounds, so
                    // 1.667 becomes 167.
                    mWebView.setInitialScale((int) (fMaxScreen * 100 + 0.5f));
                }
            }
        };

        configWebView(mWebView);
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @TargetApi(21)
    private void configWebView(WebView webView) {
        webView.setHorizontalScrollBarEnabled(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        // Resources are never served from the HTTP cache, so each load fetches fresh content.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);

        // Holds the SDK level, not a view mode, and is used for the API checks below.
        int mViewMode = Build.VERSION.SDK_INT;
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setWebChromeClient(new MyChromeClient());
        webView.setWebViewClient(new MyWebViewClient());

        // Only on API 21 and 22; other levels skip the whole-document draw call.
        if (mViewMode == 21 || mViewMode == 22) {
            WebView.enableSlowWholeDocumentDraw();
        }

        // Page scripts reach the bridge as the global object Android, for example
        // Android.onLoadFinish().
        webView.addJavascriptInterface(mJsInterface, "Android");
        // postVisualStateCallback needs API 23. Below that the callback stays null and this class
        // never reports onReadyRender.
        if (mViewMode >= 23) {
            mVisualStateCallback = new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long requestId) {
                    // Drops completions from an earlier page finish, so only the latest load
                    // reports readiness.
                    if (requestId != mRenderReadyId)
                        return;
                    if (mWebListener != null)
                        mWebListener.onReadyRender(FrameworkWebView.this);
                }
            };
        }

        webView.setLongClickable(false);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming the long click prevents text selection and context menus.
                return true;
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public View getContentView() {
        return mWebView;
    }

    @Override
    public void maybeScale(int webPageOrgWidth, int webPageOrgHeight) {
        mWebPageOrgWidth = webPageOrgWidth;
        mWebPageOrgHeight = webPageOrgHeight;
        // Re-layout runs the overridden onMeasure, which applies the new initial scale.
        mWebView.requestLayout();
    }

    @Override
    public synchronized void setOnWebListener(OnWebListener onWebListener) {
        mWebListener = onWebListener;
        mJsInterface.setOnWebListener(onWebListener);
    }

    @Override
    public void resumeTimer() {
        // WebView.resumeTimers acts on every WebView in the process, not only this one.
        mWebView.resumeTimers();
    }

    private class MyChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (L.loggable("web", Log.DEBUG))
                L.d("web", "%s~ onProgressChanged:%d", TAG, newProgress);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            L.w("web", "%s~ onCreateWindow ignored, isDialog:%b, isUserGesture:%b, resultMsg:%s",
                    TAG, isDialog, isUserGesture, resultMsg);
            // Returning false means no new window is created for the page.
            return false;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            L.w("web", "%s~ onJsAlert ignored, url:%s, message:%s", TAG, url, message);
            // Returning true marks the dialog handled, so no UI appears; cancel reports it
            // dismissed to the page.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            L.w("web", "%s~ onJsConfirm ignored, url:%s, message:%s", TAG, url, message);
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            L.w("web", "%s~ onJsBeforeUnload ignored, url:%s, message:%s", TAG, url, message);
            // Confirming lets the navigation continue without asking the user.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            L.w("web", "%s~ onJsPrompt ignored, url:%s, message:%s, defaultValue:%s", TAG, url, message, defaultValue);
            // The prompt resolves to the page's own default value.
            result.confirm(defaultValue);
            return true;
        }

    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (mWebListener != null)
                mWebListener.onLoadFinish(FrameworkWebView.this);

            if (Build.VERSION.SDK_INT >= 23) {
                // Bumping the id makes any still-pending earlier request stale before the new one
                // is posted.
                mRenderReadyId++;
                mWebView.postVisualStateCallback(mRenderReadyId, mVisualStateCallback);
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (L.loggable("web", Log.ERROR))
                L.e("web", "%s~ onReceivedError, errorCode:%d, description:%s, failingUrl:%s", TAG, errorCode, description, failingUrl);
            if (mWebListener != null) {
                // The legacy callback reports only URL-level failures, under
                // ERROR_TYPE_MAIN_FRAME.
                MainFrameErrorInfo errorInfo = new MainFrameErrorInfo(errorCode, description);
                mWebListener.onReceivedError(FrameworkWebView.this, OnWebListener.ERROR_TYPE_MAIN_FRAME, errorInfo);
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (mWebListener != null) {
                if (L.loggable("web", Log.ERROR))
                    L.e("web", "%s~ onReceivedError, request:%s, error:%s", TAG, requestToString(request), FrameworkWebView.this.webErrorToString(error));

                // Covers every resource, main frame included; isForMainFrame tells them apart. It
                // is reported as ERROR_TYPE_ALL_RESOURCE.
                ResourceErrorInfo errorInfo = new ResourceErrorInfo(error.getErrorCode(),
                        error.getDescription().toString(),
                        request.isForMainFrame(),
                        request.getUrl(),
                        request.getMethod(),
                        request.getRequestHeaders()
                );
                mWebListener.onReceivedError(FrameworkWebView.this, OnWebListener.ERROR_TYPE_ALL_RESOURCE, errorInfo);
            }
        }

        @TargetApi(21)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (L.loggable("web", Log.ERROR))
                L.e("web", "%s~ onReceivedHttpError, request:%s", TAG, requestToString(request));

            if (mWebListener != null) {
                // Raised for responses with an error status, such as 404 or 500; only the status
                // code is kept from the response.
                HttpErrorInfo errorInfo = new HttpErrorInfo(request.isForMainFrame(),
                        request.getUrl(),
                        request.getMethod(),
                        request.getRequestHeaders(),
                        errorResponse.getStatusCode());
                mWebListener.onReceivedError(FrameworkWebView.this, OnWebListener.ERROR_TYPE_HTTP, errorInfo);
            }

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (L.loggable("web", Log.ERROR))
                L.e("web", "%s~ onReceivedSslError, error:%s", TAG, error);

            if (mWebListener != null) {
                SslErrorInfo errorInfo = new SslErrorInfo(error, handler);
                mWebListener.onReceivedError(FrameworkWebView.this, OnWebListener.ERROR_TYPE_SSL, errorInfo);
            } else {
                // Without a listener to decide, the SSL error is cancelled and the load stops,
                // since the WebView waits on the handler.
                handler.cancel();
            }

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (L.loggable("web", Log.VERBOSE))
                L.v("web", "%s~ shouldInterceptRequest:%s", TAG, url);

            OnWebListener listener;
            // This runs on a WebView background thread, so the listener is read under the same
            // lock setOnWebListener holds.
            synchronized (FrameworkWebView.this) {
                listener = mWebListener;
            }
            if (listener != null) {
                return listener.shouldInterceptRequest(FrameworkWebView.this, url);
            } else {
                // Null tells the WebView to load the request normally.
                return null;
            }
        }

        @TargetApi(21)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (L.loggable("web", Log.VERBOSE))
                L.v("web", "%s~ shouldInterceptRequest, request:%s", TAG, requestToString(request));

            OnWebListener listener;
            synchronized (FrameworkWebView.this) {
                listener = mWebListener;
            }
            if (listener != null) {
                // Only the URL string is forwarded, so both overloads share one listener method.
                return listener.shouldInterceptRequest(FrameworkWebView.this, request.getUrl().toString());
            } else {
                return null;
            }
        }

    }

    @TargetApi(21)
    private String requestToString(WebResourceRequest request) {
        // Used only in log messages; a null request is logged as "null".
        if (request == null)
            return null;
        StringBuilder builder = new StringBuilder();
        builder.append("WebResourceRequest{")
                .append("url:'").append(request.getUrl())
                .append("', method:'").append(request.getMethod())
                .append("', isForMainFrame:").append(request.isForMainFrame())
                .append(", hasGesture:").append(request.hasGesture())
                .append(", headers:").append(request.getRequestHeaders())
                .append("}");
        return builder.toString();
    }

    @TargetApi(23)
    private String webErrorToString(WebResourceError error) {
        if (error == null)
            return null;
        StringBuilder builder = new StringBuilder();
        builder.append("WebResourceError{")
                .append("errorCode:").append(error.getErrorCode())
                .append(", description:").append(error.getDescription())
                .append("}");
        return builder.toString();
    }


}
