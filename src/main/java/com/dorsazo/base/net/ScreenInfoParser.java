/*
 * Builds a ScreenInfo from a server reply, using only the first object in its "data" array. The
 * display, hardware_info and owner_shop blocks are each reduced to small codes with defaults when
 * absent. The device identifiers are fetched from NetCore during every parse, and a package name
 * is chosen from pin_service_func or the sub-app list. It returns null when the reply has no
 * usable data.
 */
package com.dorsazo.base.net;

import com.dorsazo.base.data.ScreenInfo;
import com.dorsazo.net.NetCore;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenInfoParser{

    /**
     * Returns null for a null node, a missing "data" array or an empty one; any further elements
     * are ignored.
     */
    private static JSONObject getSingleData(JSONObject node) {
        if(node == null)
            return null;
        JSONArray dataArray = node.optJSONArray("data");
        if(dataArray == null || dataArray.length() == 0)
            return null;

        return dataArray.optJSONObject(0);
    }

    public static ScreenInfo parseResult(JSONObject node) throws Throwable {
        JSONObject data = getSingleData(node);
        if(data == null) {
            return null;
        }
        String strAppServ = data.optString("status");
        int status = ScreenInfo.bindStateFromString(strAppServ);

        // 解析display信息
        JSONObject oDisplay = data.optJSONObject("display");
        // Orientation codes: horizontal 1, vertical 2, horizontal reversed 3, vertical reversed 4.
        // Without a display block it is 1, with physicalRotate true and autoStart true.
        int ori;
        boolean physicalRotate;
        boolean autoStart=true;
        if(oDisplay != null){
            boolean vertical = "vertical".equals(oDisplay.optString("v_or_h"));
            boolean reverse = oDisplay.optInt("reverse_rotate") == 1;
            // autoStart is true only when automatic_start is 1 inside a present display block; a
            // block without the key gives false.
            autoStart = oDisplay.optInt("automatic_start") == 1;

            if(vertical) {
                ori = reverse ? 4 : 2;
            } else {
                ori = reverse ? 3 : 1;
            }
            physicalRotate = oDisplay.optInt("physical_rotate") == 1;
        }else {
            ori = 1;
            physicalRotate = true;
        }
        //硬件等级
        JSONObject hardware_info = data.optJSONObject("hardware_info");
        // Levels 2 to 5 map to types 1 to 4. Any other level, a missing level or a missing
        // hardware_info gives 2; for example, level 1 yields 2.
        int hardwareType = 0;
        if(hardware_info != null) {
            int hardwareLevel = hardware_info.optInt("level", 0);
            if(hardwareLevel == 2) {
                hardwareType = 1;
            } else if(hardwareLevel == 3) {
                hardwareType = 2;
            } else if(hardwareLevel == 4) {
                hardwareType = 3;
            } else if(hardwareLevel == 5) {
                hardwareType = 4;
            } else {
                hardwareType = 2;
            }
        }
        else {
            hardwareType = 2;
        }

        // Without owner_shop, the shop id stays 0.
        long shopId=0;
        String shopName=null;
        JSONObject ownerShop = data.optJSONObject("owner_shop");
        if(ownerShop != null) {
            shopId=ownerShop.optLong("shop_id");
            shopName=ownerShop.optString("shop_name");
            JSONObject partnerConfig=ownerShop.optJSONObject("partner_config");
            if (partnerConfig != null && partnerConfig.length()>0) {
                JSONObject rqDict=partnerConfig.optJSONObject("rq_dict");
                if (rqDict!=null) {
                    JSONObject cellphoneBrands=rqDict.optJSONObject("call_num");
                }
            }
        }
        NetCore netCore = NetCore.get();
        // The first env entry's nameEn is used as the IMEI. Both fetches pass 5000 and run on the
        // calling thread.
        String imei = netCore.fetchEnvInfo(5000).envList.get(0).nameEn;
        String did = netCore.fetchClientInfo(5000).did;
        String packgeName="com.dorsazo.player";
        String pinService=data.optString("pin_service_func");
        // "ds_mirror" selects the alternate package directly. Otherwise the sub-app list is
        // checked, and any entry with app_id 52 and is_main true selects it.
        if("ds_mirror".equals(pinService)) {
            packgeName="com.dorsazo.dressingmirror";
        }else {
            JSONArray subApps = data.optJSONArray("sub_app_list");
            if(subApps != null && subApps.length() != 0) {
                for(int j = 0, subSize = subApps.length(); j < subSize; ++j) {
                    JSONObject subApp = subApps.optJSONObject(j);
                    if(subApp.optInt("app_id") == 52
                            && subApp.optBoolean("is_main")) {
                        packgeName="com.dorsazo.dressingmirror";
                    }
                }
            }
        }
        return new ScreenInfo(
            data.optString("screen_name"),
            data.optLong("screen_id"),
            data.optString("screen_label"),
            data.optString("screen_key"),
            data.optLong("bind_user_id"),
            did,
            ori,
            physicalRotate,
            hardwareType,
            shopId,
            status,
            ScreenInfo.playStateFromString(data.optString("play_status")),
            ScreenInfo.linkmoveStateFromString(data.optString("sg_status")),
            data.optString("identified_tm"),
            autoStart,
            imei,
            packgeName
        );
    }

}
