/*
 * Carries the remote calls of one module across processes with Android Binder, which moves data
 * between processes in Parcel objects. A caller passes a binder to Stub.asInterface. In the same
 * process it gets the implementing object and calls it directly. In another process it gets a
 * Proxy, which writes an interface token and the arguments into a Parcel and calls transact. The
 * remote Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * abstract method and writes an exception header and then the result. Both sides must agree on the
 * descriptor, the transaction codes and the field order, and every call here waits for the reply.
 */
package com.dorsazo.module.netcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.DnsInfo;
import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.FatalError;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.NetCoreConfig;
import com.dorsazo.data.TimeSyncInfo;
import com.dorsazo.data.Token;
import com.dorsazo.data.UserInfo;
import java.util.List;

/**
 * The server's "netcore" module: env, lookup, client, user, token, time, DNS and API-call policy.
 */
public interface INetCoreModule extends IInterface {
    /**
     * The callback goes over as a binder and is wrapped again on the receiving side, so an
     * implementation in another process receives a proxy rather than the caller's object; version
     * travels as a plain int.
     */
    void registCallback(INetCoreCallback cb, int version) throws RemoteException;
    EnvInfo env() throws RemoteException;
    Lookup lookup() throws RemoteException;
    ClientInfo clientInfo() throws RemoteException;
    UserInfo userInfo() throws RemoteException;
    Token token() throws RemoteException;
    TimeSyncInfo syncTime() throws RemoteException;
    NetCoreConfig getConfig() throws RemoteException;
    /**
     * The list is sent as a string list, so a null return reaches the caller as null and not as an
     * empty list.
     */
    List<String> getDnsServers() throws RemoteException;
    /**
     * The domain is passed as a string and may be null; the result comes back as null when the
     * implementation returns null.
     */
    DnsInfo dnsLookup(String domain) throws RemoteException;
    void dnsPutCache(DnsInfo info) throws RemoteException;
    void tokenInvalid() throws RemoteException;
    /**
     * All four counters are ints on the wire, so values outside the int range cannot be passed.
     */
    void reportApiCall(String method, int txBytes, int rxBytes, int requestTime, int responseTime, String state) throws RemoteException;
    /**
     * The boolean is written as the int 1 or 0, and the Proxy maps any non-zero value back to
     * true.
     */
    boolean shouldBlockApi(String method) throws RemoteException;
    FatalError getLastFatalError() throws RemoteException;
    boolean shouldDelayApi(String method) throws RemoteException;
    List<String> getTrustRootCas() throws RemoteException;
    /**
     * The byte array is sent with its length, so a null return comes back to the caller as null.
     */
    byte[] getCa(String name) throws RemoteException;

    public static abstract class Stub extends Binder implements INetCoreModule {
        /**
         * The interface token is written at the start of every request and checked by
         * enforceInterface; it is also the key passed to queryLocalInterface. If one side changes
         * it, every call fails that check.
         */
        private static final String DESCRIPTOR = "com.dorsazo.module.netcore.INetCoreModule";
        /**
         * Codes follow method order from FIRST_CALL_TRANSACTION; client and server share this file.
         */
        static final int TRANSACTION_registCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_env = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_lookup = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_clientInfo = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_userInfo = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_token = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_syncTime = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getConfig = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getDnsServers = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_dnsLookup = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_dnsPutCache = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_tokenInvalid = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_reportApiCall = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_shouldBlockApi = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getLastFatalError = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_shouldDelayApi = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getTrustRootCas = IBinder.FIRST_CALL_TRANSACTION + 16;
        /**
         * This code is the last one; a method added after it keeps the earlier codes unchanged,
         * while a method inserted earlier would shift them.
         */
        static final int TRANSACTION_getCa = IBinder.FIRST_CALL_TRANSACTION + 17;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in the same
            // process return it, so local callers skip parcelling altogether.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder belongs to this
         * process, and otherwise a new Proxy. In the local case arguments are passed as plain Java
         * references, and no Parcel is written.
         */
        public static INetCoreModule asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof INetCoreModule) {
                return (INetCoreModule) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query without enforceInterface, because that
                // request carries no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registCallback: {
                    // enforceInterface must read first, because the Proxy writes the token before
                    // any argument; if the token does not match, the call does not proceed to the
                    // read below.
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder written by the Proxy becomes null here, so registCallback has
                    // to accept a null callback.
                    INetCoreCallback cb = INetCoreCallback.Stub.asInterface(data.readStrongBinder());
                    // The version is read after the binder because the Proxy writes them in that
                    // order.
                    int version = data.readInt();
                    registCallback(cb, version);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_env: {
                    data.enforceInterface(DESCRIPTOR);
                    EnvInfo _result = env();
                    // The exception header goes ahead of the result so that the Proxy's
                    // readException sees success before it reads any value.
                    reply.writeNoException();
                    // A nullable Parcelable is marked with an int. For example, if env() returns
                    // null, the reply holds only the header and 0, and the Proxy returns null
                    // without calling the CREATOR.
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the object that it is being written
                        // as a return value, which is the case here but not in the Proxy's
                        // argument writes.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_lookup: {
                    data.enforceInterface(DESCRIPTOR);
                    Lookup _result = lookup();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_clientInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    ClientInfo _result = clientInfo();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_userInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    UserInfo _result = userInfo();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_token: {
                    data.enforceInterface(DESCRIPTOR);
                    Token _result = token();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_syncTime: {
                    data.enforceInterface(DESCRIPTOR);
                    TimeSyncInfo _result = syncTime();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    NetCoreConfig _result = getConfig();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getDnsServers: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result = getDnsServers();
                    reply.writeNoException();
                    // writeStringList writes a count and then each string, and a null list is
                    // written as a count of -1.
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_dnsLookup: {
                    data.enforceInterface(DESCRIPTOR);
                    // The domain is read as the only argument after the token.
                    String domain = data.readString();
                    DnsInfo _result = dnsLookup(domain);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_dnsPutCache: {
                    data.enforceInterface(DESCRIPTOR);
                    // This reverses the Proxy's marker: 0 gives null without reading further, and
                    // any other value makes the CREATOR read the object.
                    DnsInfo info = data.readInt() != 0 ? DnsInfo.CREATOR.createFromParcel(data) : null;
                    dnsPutCache(info);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_tokenInvalid: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token, and the reply holds only the exception
                    // header.
                    tokenInvalid();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportApiCall: {
                    data.enforceInterface(DESCRIPTOR);
                    // The six values are read in the Proxy's write order: string, four ints,
                    // string. Swapping two ints on either side would silently switch, for example,
                    // txBytes and rxBytes.
                    String method = data.readString();
                    int txBytes = data.readInt();
                    int rxBytes = data.readInt();
                    int requestTime = data.readInt();
                    int responseTime = data.readInt();
                    String state = data.readString();
                    reportApiCall(method, txBytes, rxBytes, requestTime, responseTime, state);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_shouldBlockApi: {
                    data.enforceInterface(DESCRIPTOR);
                    String method = data.readString();
                    boolean _result = shouldBlockApi(method);
                    reply.writeNoException();
                    // The boolean is written as an int, because that is the form the Proxy reads
                    // back.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getLastFatalError: {
                    data.enforceInterface(DESCRIPTOR);
                    FatalError _result = getLastFatalError();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_shouldDelayApi: {
                    data.enforceInterface(DESCRIPTOR);
                    String method = data.readString();
                    boolean _result = shouldDelayApi(method);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getTrustRootCas: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result = getTrustRootCas();
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_getCa: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    byte[] _result = getCa(name);
                    reply.writeNoException();
                    // writeByteArray writes the length and then the bytes; a null array is written
                    // as -1 and read back as null.
                    reply.writeByteArray(_result);
                    return true;
                }
            }
            // Codes this switch does not handle go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Each method gets a request and a reply Parcel from the pool, writes the token and the
         * arguments, and blocks in transact. It then rethrows any remote exception and reads the
         * result. Both parcels are recycled in finally, on success or on failure.
         */
        private static class Proxy implements INetCoreModule {
            /**
             * The binder of the other process; every call goes through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped binder, so handing this proxy to another Binder call passes
                // on the remote object and not this wrapper.
                return mRemote;
            }

            @Override
            public void registCallback(INetCoreCallback cb, int version) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which the Stub turns back into
                    // null.
                    data.writeStrongBinder(cb == null ? null : cb.asBinder());
                    data.writeInt(version);
                    // Flags 0 make the call synchronous, so this thread waits until the remote
                    // onTransact has filled the reply.
                    mRemote.transact(Stub.TRANSACTION_registCallback, data, reply, 0);
                    // readException must come before any read of the reply, because the Stub
                    // writes the exception header first; a remote failure is thrown here.
                    reply.readException();
                } finally {
                    // Recycled parcels go back to the pool and must not be used again; the return
                    // statements build their values before this finally block runs.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public EnvInfo env() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_env, data, reply, 0);
                    reply.readException();
                    // Reads the marker int, then builds the object only when it is non-zero; this
                    // matches the Stub's writes for env.
                    return reply.readInt() != 0 ? EnvInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Lookup lookup() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_lookup, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Lookup.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ClientInfo clientInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_clientInfo, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? ClientInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public UserInfo userInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_userInfo, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? UserInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Token token() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_token, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Token.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public TimeSyncInfo syncTime() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_syncTime, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? TimeSyncInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public NetCoreConfig getConfig() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getConfig, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? NetCoreConfig.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getDnsServers() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDnsServers, data, reply, 0);
                    reply.readException();
                    // createStringArrayList reads what writeStringList wrote, including -1 as
                    // null.
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public DnsInfo dnsLookup(String domain) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The domain is the only argument and is written right after the token.
                    data.writeString(domain);
                    mRemote.transact(Stub.TRANSACTION_dnsLookup, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? DnsInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void dnsPutCache(DnsInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The same 1/0 marker used for return values is used here for the argument,
                    // and the Stub reads it back the same way.
                    if (info != null) {
                        data.writeInt(1);
                        // Flag 0 marks an ordinary argument write, not a return value.
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_dnsPutCache, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void tokenInvalid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_tokenInvalid, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reportApiCall(String method, int txBytes, int rxBytes, int requestTime, int responseTime, String state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The write order is string, four ints, string, and it must match the Stub's
                    // read order.
                    data.writeString(method);
                    data.writeInt(txBytes);
                    data.writeInt(rxBytes);
                    data.writeInt(requestTime);
                    data.writeInt(responseTime);
                    data.writeString(state);
                    mRemote.transact(Stub.TRANSACTION_reportApiCall, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean shouldBlockApi(String method) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(method);
                    mRemote.transact(Stub.TRANSACTION_shouldBlockApi, data, reply, 0);
                    reply.readException();
                    // Any non-zero int counts as true, so only 0 means false.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public FatalError getLastFatalError() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLastFatalError, data, reply, 0);
                    reply.readException();
                    // FatalError is rebuilt only when the marker is non-zero, so a null from the
                    // remote side stays null.
                    return reply.readInt() != 0 ? FatalError.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean shouldDelayApi(String method) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(method);
                    mRemote.transact(Stub.TRANSACTION_shouldDelayApi, data, reply, 0);
                    reply.readException();
                    // Decoded the same way as shouldBlockApi: non-zero means true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getTrustRootCas() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTrustRootCas, data, reply, 0);
                    reply.readException();
                    // A null list from the remote side comes back as null here.
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] getCa(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    mRemote.transact(Stub.TRANSACTION_getCa, data, reply, 0);
                    reply.readException();
                    // createByteArray returns null when the length written was -1.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
