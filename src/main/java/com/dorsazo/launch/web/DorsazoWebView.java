/*
 * Defines a web view abstraction: load a URL, expose the view, scale to a page size, resume web
 * timers, and report events to a listener. Errors reach the listener as an integer type plus an
 * ErrorInfo subclass holding that case's details. EarlJSInterface receives calls from page
 * JavaScript and reposts them to the app's main loop before calling the listener. Factory builds
 * the placeholder response used to block a request.
 */
package com.dorsazo.launch.web;

import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import ashy.earl.common.app.App;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method2_0;
import ashy.earl.common.closure.Params2;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.util.L;

import java.io.ByteArrayInputStream;
import java.util.Map;

public interface DorsazoWebView {
    void loadUrl(String url);
    View getContentView();
    void maybeScale(int webPageOrgWidth, int webPageOrgHeight);
    void setOnWebListener(OnWebListener listener);
    void resumeTimer();


    interface OnWebListener {
        /**
         * FrameworkWebView pairs each type with an info class. MAIN_FRAME comes with
         * MainFrameErrorInfo, ALL_RESOURCE with ResourceErrorInfo, HTTP with HttpErrorInfo, and
         * SSL with SslErrorInfo.
         */
        int ERROR_TYPE_MAIN_FRAME = 1;
        int ERROR_TYPE_ALL_RESOURCE = 2;
        int ERROR_TYPE_HTTP = 3;
        int ERROR_TYPE_SSL = 4;

        void onJsCallback(DorsazoWebView webView, String methodName, Object... args);

        /**
         * 页面加载完成时回调
         */
        void onLoadFinish(DorsazoWebView webView);

        /**
         * 这里认为已经完成渲染了
         */
        void onReadyRender(DorsazoWebView webView);

        void onReceivedError(DorsazoWebView webView, int type, ErrorInfo errorInfo);

        /**
         * The result is returned to the WebView unchanged. Null lets the request load normally;
         * Factory.blockResponse replaces it with a placeholder.
         */
        WebResourceResponse shouldInterceptRequest(DorsazoWebView webView, String url);
    }

    class ErrorInfo {

    }

    class HttpErrorInfo extends ErrorInfo {
        public final boolean isForMainFrame;
        public final Uri uri;
        public final String method;
        public final Map<String, String> headers;
        public final int statusCode;

        public HttpErrorInfo(boolean isForMainFrame,
                             Uri uri,
                             String method,
                             Map<String,String> headers,
                             int statusCode) {
            this.isForMainFrame = isForMainFrame;
            this.uri = uri;
            this.method = method;
            this.headers = headers;
            this.statusCode = statusCode;
        }

        @Override
        public String toString() {
            // Only the status code is printed; the URI and headers stay in the fields.
            return String.valueOf(statusCode);
        }
    }

    class SslErrorInfo extends ErrorInfo {
        public final SslError sslError;
        /**
         * The handler is passed on so the listener decides whether to proceed or cancel.
         * FrameworkWebView cancels by itself only when no listener is set.
         */
        public final SslErrorHandler sslErrorHandler;

        public SslErrorInfo(SslError sslError, SslErrorHandler sslErrorHandler) {
            this.sslError = sslError;
            this.sslErrorHandler = sslErrorHandler;
        }

        @Override
        public String toString() {
            return sslError.toString();
        }
    }

    class MainFrameErrorInfo extends ErrorInfo {
        public final int errorCode;
        public final String errorDescrption;

        public MainFrameErrorInfo(int errorCode, String errorDescrption) {
            this.errorCode = errorCode;
            this.errorDescrption = errorDescrption;
        }

        @Override
        public String toString() {
            return errorDescrption;
        }
    }

    /**
     * Extends MainFrameErrorInfo, so an instanceof MainFrameErrorInfo check also matches resource
     * errors.
     */
    class ResourceErrorInfo extends MainFrameErrorInfo {
        public final boolean isForMainFrame;
        public final Uri uri;
        public final String method;
        public final Map<String, String> headers;
        public ResourceErrorInfo(int errorCode, String errorDescrption,
                                 boolean isForMainFrame,
                                 Uri uri,
                                 String method,
                                 Map<String,String> headers) {
            super(errorCode, errorDescrption);
            this.isForMainFrame = isForMainFrame;
            this.uri = uri;
            this.method = method;
            this.headers = headers;

        }

        @Override
        public String toString() {
            return errorDescrption;
        }
    }

    class EarlJSInterface {
        private static final String TAG = "EarlJSInterface";
        private final DorsazoWebView mWebView;

        public EarlJSInterface(DorsazoWebView webView) {
            mWebView = webView;
        }

        /**
         * Replaced through setOnWebListener; jsCallback reads it on the main loop when the posted
         * task runs.
         */
        private OnWebListener mWebListener;
        public void setOnWebListener(OnWebListener listener) {
            mWebListener = listener;
        }
        private final MessageLoop mMainLoop = App.getMainLoop();
        /**
         * One shared static binding: when a bound task runs, it calls jsCallback on the bound
         * instance with the two bound parameters.
         */
        private static final Method2_0<EarlJSInterface, Void, String, Object[]> jsCallback = new Method2_0<EarlJSInterface, Void, String, Object[]>(
                EarlJSInterface.class, "jsCallback") {
            @Override
            public Void run(EarlJSInterface t, Params2<String, Object[]> p) {
                t.jsCallback(p.p1, p.p2);
                return null;
            }
        };
        public static final String JS_LOAD_DATA = "onLoadData";
        public static final String JS_LOAD_FINISH = "onLoadFinish";
        public static final String JS_INTERACTIVE = "onInteractive";

        @JavascriptInterface
        public void onLoadFinish() {
            if (L.loggable("web", Log.DEBUG))
                L.d("web", "%s~ onLoadFinish", TAG);
            mMainLoop.postTask(Earl.bind(jsCallback, this, JS_LOAD_FINISH).task());
        }

        @JavascriptInterface
        public void onLoadData() {
            if (L.loggable("web", Log.DEBUG))
                L.d("web", "%s~ onLoadData", TAG);
            mMainLoop.postTask(Earl.bind(jsCallback, this, JS_LOAD_DATA).task());
        }

        @JavascriptInterface
        public void onInteractive(String json) {
            if (L.loggable("web", Log.DEBUG))
                L.d("web", "%s~ onInteractive json =%s", TAG,json);
            // The JSON string is wrapped as the only element of the args array passed to
            // onJsCallback.
            mMainLoop.postTask(Earl.bind(jsCallback, this, JS_INTERACTIVE,new Object[]{json}).task());
        }

        private void jsCallback(String methodName, Object[] args) {
            // Read once into a local, so a listener swap between the null check and the call can't
            // cause a null dereference.
            OnWebListener listener = mWebListener;
            if (listener != null) {
                listener.onJsCallback(mWebView, methodName, args);
            }
        }
    }

    class Factory {
        /**
         * Builds a new stream on each call because a response body can be read only once. The page
         * gets the plain-text body "[blocked]" in place of the resource.
         */
        public static WebResourceResponse blockResponse() {
            return new WebResourceResponse("text/plain", "utf-8",
                    new ByteArrayInputStream("[blocked]".getBytes())
            );
        }

    }
}
