package com.dorsazo.net;

import ashy.earl.common.util.L;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;

/**
 * Logs HTTP calls under the "netcore" tag. The logging itself is okhttp's logging interceptor,
 * whose class is final, so this one hands every call on to it.
 */
public class HttpLoggingInterceptor implements Interceptor {

    public enum Level {
        NONE,
        BASIC,
        HEADERS,
        BODY
    }

    private final okhttp3.logging.HttpLoggingInterceptor mLogger =
            new okhttp3.logging.HttpLoggingInterceptor(message -> L.d("netcore", message));

    public HttpLoggingInterceptor setLevel(Level level) {
        mLogger.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.valueOf(level.name()));
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return mLogger.intercept(chain);
    }

    /**
     * A file part logs as "<file N bytes>" instead of its content. Logging writes the body into a
     * Buffer, the real call into the socket's sink. Other parts are returned as they are, so a part
     * passed twice is wrapped once.
     */
    public static MultipartBody.Part logPart(MultipartBody.Part part, boolean isFile) {
        if (!isFile) {
            return part;
        }
        final RequestBody body = part.body();
        return MultipartBody.Part.create(part.headers(), new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                if (sink instanceof Buffer) {
                    sink.writeUtf8("<file " + contentLength() + " bytes>");
                } else {
                    body.writeTo(sink);
                }
            }
        });
    }
}
