/*
 * Shell command "launch" that builds one text report of launch state from several singletons and
 * posts it back through the run context. The report lists, in order: bind state, the current top
 * component, back mode, dispatch links and timer task links. Command arguments are ignored.
 */
package com.dorsazo.launch.debug;

import com.dorsazo.base.LaunchHelper;
import com.dorsazo.base.ScreenDataHelper;
import com.dorsazo.launch.app.ActivitesManager;
import com.dorsazo.launch.app.LaunchManager;
import com.brabeza.debug.shell.CmdHandler;
import com.brabeza.debug.shell.SimpleRemoteShell;

public class LaunchHandler extends CmdHandler {

    public LaunchHandler() {
        super("launch", "launch detect debug", "");
    }

    @Override
    protected void handleCmd(SimpleRemoteShell.RunContext context, String... args) {
        StringBuilder builder = new StringBuilder();
        builder.append("This is a launch debug dump, it may changed in the future!");
        builder.append("\n bind state:").append(ScreenDataHelper.get().getBindState()).append('\n');
        LaunchManager launchManager = LaunchManager.get();
        // The top component block is added only when one exists, so toString is never called on
        // null.
        if (ActivitesManager.get().getCurrentTopComponetName() != null) {
            builder.append("\n current top:").append('\n').append(ActivitesManager.get().getCurrentTopComponetName().toString()).append('\n');
        }
        builder.append("\n current backMode:" + launchManager.getBackMode()).append('\n');
        LaunchHelper launchHelper = LaunchHelper.get();
        builder.append("\n current link:").append('\n').append(launchHelper.getDispatchLinks()).append('\n');
        builder.append("\n current timer range:").append('\n').append(launchHelper.getTimerTaskLinks()).append('\n');
        context.postRst(builder.toString());
    }
}
