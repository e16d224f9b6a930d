/*
 * Callback for IM connection state codes 1 to 8 and for incoming messages tagged by a type string.
 */
package com.dorsazo.im;

public interface ImListener {
    int STATE_DISCONNECTED = 1;
    int STATE_FETCHING_LOGIN_INFO = 2;
    int STATE_GOT_LOGIN_INFO = 3;
    int STATE_LOGINING = 4;
    int STATE_LOGINED = 5;
    int STATE_LOGIN_BY_OTHER = 6;
    int STATE_ERROR = 7;
    int STATE_WAIT_NETWORK = 8;

    void onStateChanged(int state);

    void onNewMsg(String type, String content);
}
