/*
 * Single-instance shell command "scheduler" that dumps the play list of every attached ItemControl
 * into one report. setupPlayers must run first; until then the command only posts an error.
 */
package com.dorsazo.launch.debug;

import com.dorsazo.launch.core.ItemControl;
import com.brabeza.debug.shell.CmdHandler;
import com.brabeza.debug.shell.SimpleRemoteShell;

public class SchedulerListHandler extends CmdHandler {
    /**
     * volatile lets the double-checked locking in get() publish a fully constructed instance to
     * other threads.
     */
    private static volatile SchedulerListHandler sSelf;

    public static SchedulerListHandler get() {
        if (sSelf != null) return sSelf;
        synchronized (SchedulerListHandler.class) {
            if (sSelf == null) {
                sSelf = new SchedulerListHandler();
            }
        }
        return sSelf;
    }

    private ItemControl[] mPlayers;

    private SchedulerListHandler() {
        super("scheduler", "Show current scheduler list", "");
    }

    /**
     * Stores the varargs array as given and replaces any earlier set. A call with no arguments
     * leaves an empty array, so the report has only its header.
     */
    public void setupPlayers(ItemControl... players) {
        mPlayers = players;
    }

    @Override
    protected void handleCmd(SimpleRemoteShell.RunContext context, String... args) {
        if (mPlayers == null) {
            context.postRst("Error: No player attached, may be player not in front!");
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("\n[+] - Playing item\n[-]  - Normal item\n---------\n");
        for (ItemControl pl : mPlayers) {
            pl.dumpPlayList(builder);
        }
        postSplitRstIfNeed(context, builder.toString(), 3000);
    }
}
