/*
 * Network-layer IOException that classifies a failure by a type (client, network, timeout, http,
 * server, api) and an integer code, with an optional message, cause and raw HTTP response. Static
 * helpers turn types and codes into readable labels, and convert maps module errors onto the same
 * scheme. Callers read type and code directly to decide what to do next, as ErrorHandler does when
 * choosing whether to try another node. isServerUnusable groups the codes meaning the local server
 * cannot be used.
 */
package com.dorsazo.net;

import com.dorsazo.server.base.ModuleException;

import java.io.IOException;

public class NetCoreException extends IOException {

    /**
     * Codes run from 0 to 29 and codeToString has a label for each; only client-type exceptions
     * get that label as their default message.
     */
    public static final int CODE_UNKNOW = 0;
    public static final int CODE_SERVER_DISABLE = 1;
    public static final int CODE_SERVER_NOT_INSTALL = 2;
    public static final int CODE_SERVER_CANT_BIND = 3;
    public static final int CODE_SERVER_SIGNATURE_ERROR = 4;
    public static final int CODE_ENV_FILE_ERROR = 5;
    public static final int CODE_MEDIA_NOT_FOUND = 6;
    public static final int CODE_NODE_NOT_FOUND = 7;
    public static final int CODE_IMPL_BUG = 8;
    public static final int CODE_TIME_NOT_SYNC = 9;
    public static final int CODE_API_SERVER_REFUSED = 10;
    public static final int CODE_DNS_FAILED = 11;
    public static final int CODE_CONSCRYPT_NOT_FOUND = 12;
    public static final int CODE_SOCKET_TIMEOUT = 13;
    public static final int CODE_CONNECTION_REFUSED = 14;
    public static final int CODE_EOF_UNEXPECTED = 15;
    public static final int CODE_MALFORMED_URL = 16;
    public static final int CODE_PROTOCOL = 17;
    public static final int CODE_SSL = 18;
    public static final int CODE_SSL_HANDSHAKE = 19;
    public static final int CODE_SSL_KEY = 20;
    public static final int CODE_SSL_PEER_UNVERIFIED = 21;
    public static final int CODE_SSL_PROTOCOL = 22;
    public static final int CODE_UNKNOW_HOST = 23;
    public static final int CODE_UNSUPPORT_ENCODING = 24;
    public static final int CODE_SOCKET = 25;
    public static final int CODE_BLOCKED = 26;
    public static final int CODE_UNREACH = 27;
    public static final int CODE_NETWORK_INTERFACE = 28;
    public static final int CODE_DELAY_API = 29;

    /**
     * Returns the hyphenated label for a known code, or the decimal number for anything else, so
     * 42 gives "42".
     */
    public static String codeToString(int code) {
        switch (code) {
            case CODE_UNKNOW: return "unknow";
            case CODE_SERVER_DISABLE: return "server-disable";
            case CODE_SERVER_NOT_INSTALL: return "server-not-install";
            case CODE_SERVER_CANT_BIND: return "server-can't-bind";
            case CODE_SERVER_SIGNATURE_ERROR: return "server-signature-error";
            case CODE_ENV_FILE_ERROR: return "env-file-error";
            case CODE_MEDIA_NOT_FOUND: return "media-not-found";
            case CODE_NODE_NOT_FOUND: return "node-not-found";
            case CODE_IMPL_BUG: return "impl-bug";
            case CODE_TIME_NOT_SYNC: return "time-not-sync";
            case CODE_API_SERVER_REFUSED: return "api-server-refused";
            case CODE_DNS_FAILED: return "dns-failed";
            case CODE_CONSCRYPT_NOT_FOUND: return "conscrypt-not-found";
            case CODE_SOCKET_TIMEOUT: return "socket-timeout";
            case CODE_CONNECTION_REFUSED: return "connection-refused";
            case CODE_EOF_UNEXPECTED: return "eof-unexpected";
            case CODE_MALFORMED_URL: return "malformed-url";
            case CODE_PROTOCOL: return "protocol";
            case CODE_SSL: return "ssl";
            case CODE_SSL_HANDSHAKE: return "ssl-handshake";
            case CODE_SSL_KEY: return "ssl-key";
            case CODE_SSL_PEER_UNVERIFIED: return "ssl-peer-unverified";
            case CODE_SSL_PROTOCOL: return "ssl-protocol";
            case CODE_UNKNOW_HOST: return "unknow-host";
            case CODE_UNSUPPORT_ENCODING: return "unsupported-encoding";
            case CODE_SOCKET: return "socket";
            case CODE_BLOCKED: return "blocked";
            case CODE_UNREACH: return "unreach";
            case CODE_NETWORK_INTERFACE: return "network-interface";
            case CODE_DELAY_API: return "delay-api";
        }
        return String.valueOf(code);
    }

    /**
     * Types run from 1 to 6; no type uses 0, so typeToString(0) yields "unknow-0".
     */
    public static final int TYPE_CLIENT = 1;
    public static final int TYPE_NETWORK = 2;
    public static final int TYPE_TIMEOUT = 3;
    public static final int TYPE_HTTP = 4;
    public static final int TYPE_SERVER = 5;
    public static final int TYPE_API = 6;

    /**
     * Unlike codeToString, an unknown type gets an "unknow-" prefix, for example 7 gives
     * "unknow-7".
     */
    public static String typeToString(int type) {
        switch (type) {
            case TYPE_CLIENT: return "client";
            case TYPE_NETWORK: return "network";
            case TYPE_TIMEOUT: return "timeout";
            case TYPE_HTTP: return "http";
            case TYPE_SERVER: return "server";
            case TYPE_API: return "api";
        }
        return "unknow-" + type;
    }

    // Maps a ModuleException type onto a client-side or timeout error.
    public static NetCoreException convert(ModuleException exception) {
        // Only the three server-state types keep a specific code; a timeout becomes a bare
        // TYPE_TIMEOUT with CODE_UNKNOW and an empty message through the one-argument constructor.
        switch (exception.type) {
            case ModuleException.TYPE_SERVER_CANT_BIND:
                return new NetCoreException(TYPE_CLIENT, CODE_SERVER_CANT_BIND);
            case ModuleException.TYPE_SERVER_DISABLE:
                return new NetCoreException(TYPE_CLIENT, CODE_SERVER_DISABLE);
            case ModuleException.TYPE_SERVER_NOT_INSTALL:
                return new NetCoreException(TYPE_CLIENT, CODE_SERVER_NOT_INSTALL);
            case ModuleException.TYPE_TIMEOUT:
                return new NetCoreException(TYPE_TIMEOUT);
            // Any other module type is reported as a client error with code impl-bug, whose
            // message is "impl-bug".
            default:
                return new NetCoreException(TYPE_CLIENT, CODE_IMPL_BUG);
        }
    }

    /**
     * Public final fields read directly by callers; type and code are meant to hold TYPE_ and
     * CODE_ values, but neither constructor checks them.
     */
    public final int type;
    public final int code;
    /**
     * Through the one- and two-argument constructors msg is empty, except for client types, where
     * it is the code's label.
     */
    public final String msg;
    /**
     * source is also handed to IOException as the cause, so getCause returns the same object; it
     * may be null.
     */
    public final Throwable source;
    /**
     * Set only through the five-argument constructor and null otherwise.
     */
    public final String rawResponse;

    public NetCoreException(int type) {
        this(type, CODE_UNKNOW, "", null, null);
    }

    public NetCoreException(int type, int code) {
        // Example: (TYPE_CLIENT, CODE_DNS_FAILED) gets msg "dns-failed", while (TYPE_NETWORK,
        // CODE_DNS_FAILED) gets an empty msg.
        this(type, code, type == TYPE_CLIENT ? codeToString(code) : "", null, null);
    }

    public NetCoreException(int type, int code, String msg) {
        this(type, code, msg, null, null);
    }

    public NetCoreException(int type, int code, String msg, Throwable source, String httpData) {
        // IOException(Throwable) also sets getMessage to the cause's toString when source is
        // non-null, and to null when it is null.
        super(source);
        this.type = type;
        this.code = code;
        this.msg = msg;
        this.source = source;
        this.rawResponse = httpData;
    }

    /**
     * True only for client errors whose code says the local server cannot bind, is disabled or is
     * not installed, which are the three codes convert produces from the matching module types.
     */
    public boolean isServerUnusable() {
        return type == TYPE_CLIENT && (code == CODE_SERVER_CANT_BIND
                || code == CODE_SERVER_DISABLE
                || code == CODE_SERVER_NOT_INSTALL);
    }

    @Override
    public String toString() {
        // Client errors print the code's label, others the raw number, so a timeout-type exception
        // with code 13 prints code=13 rather than socket-timeout.
        return type == TYPE_CLIENT ? ("NetCoreException{type=" + typeToString(type) + ", code=" + codeToString(code) + ", msg='" + msg + "', source=" + source + "}")
                : ("NetCoreException{type=" + typeToString(type) + ", code=" + code + ", msg='" + msg + "', source=" + source + "}");
    }

    public String getReportType() {
        // Joins both labels, for example a client time-not-sync error gives "client/time-not-sync"
        // and a type-4 exception with code 404 gives "http/404".
        return typeToString(type) + "/" + codeToString(code);
    }

}
