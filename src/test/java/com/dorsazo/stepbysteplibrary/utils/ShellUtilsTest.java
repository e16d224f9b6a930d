/*
 * Runs, on a daemon thread, a script whose stdout and stderr each outgrow a pipe buffer, and
 * checks that ShellUtils.execCommand returns exit code 3 and both streams whole.
 */
package com.dorsazo.stepbysteplibrary.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The wizard's net check reads ping's answer through ShellUtils. */
public class ShellUtilsTest {

    @Test
    public void outputLargerThanAPipeIsReadWhole() throws Exception {
        final ShellUtils.CommandResult[] out = new ShellUtils.CommandResult[1];
        Thread shell = new Thread() {
            @Override
            public void run() {
                out[0] = ShellUtils.execCommand(new String[] {"seq 30000", "seq 20000 >&2", "exit 3"}, false, true);
            }
        };
        shell.setDaemon(true);
        shell.start();
        shell.join(10000);
        assertEquals(3, out[0].result);
        assertEquals(30000, out[0].successMsg.split("\n").length);
        // The expected text means lines are joined without separators: 19999 then 20000.
        assertEquals(true, out[0].errorMsg.endsWith("1999920000"));
    }
}
