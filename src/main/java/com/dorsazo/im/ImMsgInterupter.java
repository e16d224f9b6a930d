package com.dorsazo.im;

/**
 * Sees each incoming IM message on the main thread before the ImListeners; returning true takes
 * the message, so no listener gets it.
 */
public interface ImMsgInterupter {
    boolean handleMsg(String from, String msg);
}
