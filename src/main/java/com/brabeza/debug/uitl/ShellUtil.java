/*
 * Holds integer codes for process kinds and loop kinds, plus a static process type and package
 * name that are read through getters; the two code groups reuse values 1 to 3.
 */
package com.brabeza.debug.uitl;

public class ShellUtil {
    public static final int PROCESS_MAIN = 0x001;
    public static final int PROCESS_BACKGROUND = 0x002;
    public static final int PROCESS_CACHE = 0x003;

    /**
     * LOOP codes share values with the PROCESS codes, so a number only has meaning within its own
     * group.
     */
    public static final int LOOP_MAIN = 0x001;
    public static final int LOOP_FILE = 0x002;
    public static final int LOOP_DB = 0x003;
    public static final int LOOP_API = 0x004;
    public static final int LOOP_ZIP = 0x005;
    public static final int LOOP_BACKGROUND = 0x006;

    private static int sProcessType;
    private static String sPkg = null;

    public static int getProcessType() {
        return sProcessType;
    }

    public static String getPkg() {
        return sPkg;
    }
}
