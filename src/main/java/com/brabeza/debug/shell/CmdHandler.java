package com.brabeza.debug.shell;

/**
 * One command of the remote shell, called by its name; registered with
 * {@link SimpleRemoteShell#registPhcyCmd(CmdHandler)}.
 */
public abstract class CmdHandler {
    final String name;
    final String description;
    final String usage;

    protected CmdHandler(String name, String description, String usage) {
        this.name = name;
        this.description = description;
        this.usage = usage;
    }

    /**
     * Runs on the main thread; args are the words that followed the command name.
     */
    protected abstract void handleCmd(SimpleRemoteShell.RunContext context, String... args);

    /**
     * Posts the text in pieces of at most maxLen characters.
     */
    protected void postSplitRstIfNeed(SimpleRemoteShell.RunContext context, String rst, int maxLen) {
        for (int start = 0; start < rst.length(); start += maxLen) {
            context.postRst(rst.substring(start, Math.min(rst.length(), start + maxLen)));
        }
    }
}
