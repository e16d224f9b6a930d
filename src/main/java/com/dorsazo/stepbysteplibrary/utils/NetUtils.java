/*
 * Decides whether the external network is reachable by pinging one host. That host is a fixed
 * public one when the stored nameEn setting is empty or "public", and otherwise the host part of
 * the stored baseUrl. The host is first resolved to an IP address here, then pinged through
 * ShellUtils, and the ping's output text decides the answer.
 */
package com.dorsazo.stepbysteplibrary.utils;

import android.text.TextUtils;
import android.util.Log;

import com.dorsazo.base.util.SharedPreferencesUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {

    public static boolean isExternalNetAvailable() {
        String hostName = null;
        String nameEn = SharedPreferencesUtils.getInstance().getString("nameEn");
        Log.d("lk_stepbystep_module", "[NetUtils] [isExternalNetAvailable] nameEn:" + nameEn);
        if (TextUtils.isEmpty(nameEn) || TextUtils.equals(nameEn, "public")) {
            hostName = "www.baidu.com";
        } else {
            String baseUrl = SharedPreferencesUtils.getInstance().getString("baseUrl");
            // A baseUrl that is null or does not start with "http" falls back to the fixed host.
            if (baseUrl != null && baseUrl.startsWith("http")) {
                int i = baseUrl.indexOf("//");
                hostName = baseUrl.substring(i + 2, baseUrl.length());
                if (hostName.contains("/")) {
                    int k = hostName.indexOf("/");
                    hostName = hostName.substring(0, k);
                }
                if (hostName.contains(":")) {
                    int j = hostName.indexOf(":");
                    hostName = hostName.substring(0, j);
                }
            } else {
                hostName = "www.baidu.com";
            }
        }
        Log.d("lk_stepbystep_module", "[NetUtils] [isExternalNetAvailable] hostName:" + hostName);
        // The ping sends four probes (-c 4) and waits up to 5 seconds for each reply (-W 5). If
        // resolution fails, the command is built with the literal text "null" as its target.
        ShellUtils.CommandResult commandResult = ShellUtils.execCommand("ping -c 4 -W 5 " + analyseDomainForStr(hostName), false, true);
        if (commandResult != null) {
            Log.d("lk_stepbystep_module", "[NetUtils] isExternalNetAvailable:" + commandResult.successMsg);
            String logInfo = commandResult.successMsg;
            // The host counts as reachable when the output has at least one reply line (icmp_seq)
            // and the summary, and does not report total loss. The shell exit code is not
            // consulted.
            if (logInfo != null && logInfo.contains("icmp_seq") && logInfo.contains("ping statistics")
                    && !logInfo.contains("100% packet loss")
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * The DNS lookup blocks the calling thread. The method returns null for a null or unresolvable
     * host.
     */
    private static String analyseDomainForStr(String hostName) {
        if (hostName == null) {
            return null;
        } else {
            try {
                InetAddress inetAddress = java.net.InetAddress.getByName(hostName);
                String ipAddress = inetAddress.getHostAddress();
                Log.d("lk_stepbystep_module", "[NetUtils] Domin Analyse:" + hostName + "  " + "ipAddress:" + ipAddress);
                return ipAddress;
            } catch (UnknownHostException e) {
                return null;
            }
        }
    }
}
