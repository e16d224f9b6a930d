/*
 * Callback interface with one method that receives a string key.
 */
package com.dorsazo.net;

public interface DelayHandler {

    void handleDelay(String key);

}
