/*
 * Holds the file paths of the customer-specific images: start button and pressed state, welcome,
 * background, Wi-Fi connect, skip and clicked state, and gate. They all sit in one system media
 * folder. The fields are public static and not final, so other code may reassign them.
 */
package com.dorsazo.stepbysteplibrary.model;

/**
 * 描述：新增OEM客户定制字段类
 */
public class OemField {

    //OEM定制化参数
    public static  String OEM_START = "/system/media/com.settings.stepbystep/oem_start.png";
    public static  String OEM_START_PRESS = "/system/media/com.settings.stepbystep/oem_start_press.png";
    public static  String OEM_WELCOME = "/system/media/com.settings.stepbystep/oem_welcome.png";
    public static  String OEM_BG = "/system/media/com.settings.stepbystep/oem_bg.png";
    public static  String OEM_CONNECTWIFI = "/system/media/com.settings.stepbystep/oem_connectwifi.png";
    public static  String OEM_SKIP = "/system/media/com.settings.stepbystep/oem_skip.png";
    public static  String OEM_SKIP_CLICK = "/system/media/com.settings.stepbystep/oem_skip_click.png";
    public static  String OEM_GATE = "/system/media/com.settings.stepbystep/oem_gate.png";

}
