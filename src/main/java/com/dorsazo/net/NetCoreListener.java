/*
 * Receives change notifications as WHICH_ bit flags, plus fatal errors.
 */
package com.dorsazo.net;

import com.dorsazo.data.FatalError;

public interface NetCoreListener {
    void onChanged(int which);

    /**
     * Each WHICH_ value is a distinct power of two, so flags can be OR-ed; WHICH_ALL (1023) sets
     * all ten bits.
     */
    int WHICH_ENV = 1;
    int WHICH_LOOKUP = 2;
    int WHICH_USER_INFO = 4;
    int WHICH_CLIENT_INFO = 16;
    int WHICH_TOKEN = 8;
    int WHICH_DELAY = 128;
    int WHICH_CAS = 256;
    int WHICH_DNS = 512;
    int WHICH_TIME = 32;
    int WHICH_CONFIG = 64;

    int WHICH_ALL = 1023;

    void onFatalError(FatalError error);
    int REASON_CANT_READ_WIFI_MAC = 1;
    int REASON_MAC_ERROR = 2;
}
