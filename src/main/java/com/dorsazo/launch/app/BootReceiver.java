/*
 * Starts another package's service, named by explicit package and class, whenever this receiver
 * gets a broadcast; any exception from the start is swallowed, so onReceive always returns
 * normally.
 */
package com.dorsazo.launch.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            //启动信标服务
            Intent beaconService = new Intent();
            beaconService.setClassName("com.brabeza.beacon", "com.brabeza.beacon.MService");
            context.startService(beaconService);
        } catch (Exception err) {
        }
    }
}
