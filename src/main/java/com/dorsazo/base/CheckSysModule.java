/*
 * Singleton module that is marked inited only once the system reports that boot has completed.
 * start runs init, which posts a first check on the main loop after a delay that depends on the
 * device model. Each check reads the sys.boot_completed property and posts itself again after 300
 * ms while the value is empty. ScreenDataHelper.start passes this module to initAfter.
 */
package com.dorsazo.base;

import android.os.Build;
import android.text.TextUtils;

import ashy.earl.common.app.App;
import ashy.earl.common.app.Module;
import ashy.earl.common.closure.Earl;
import ashy.earl.common.closure.Method0_0;
import ashy.earl.common.closure.Params0;
import ashy.earl.common.task.MessageLoop;
import ashy.earl.common.util.L;
import ashy.earl.magicshell.clientapi.SystemPropertiesModule;

public class CheckSysModule extends Module {
    /**
     * Volatile so the double-checked locking in get publishes a fully built instance.
     */
    private static volatile CheckSysModule sSelf;
    
    public static CheckSysModule get() {
        if (sSelf != null) return sSelf;
        synchronized (CheckSysModule.class) {
            if (sSelf == null) sSelf = new CheckSysModule();
        }
        return sSelf;
    }
    
    private MessageLoop mMainLoop = App.getMainLoop();
    
    private CheckSysModule() {
    }
    
    public void start() {
        this.init();
    }
    
    @Override
    protected void init() {
        // One specific model string waits 2000 ms before the first check; every other model waits
        // 600 ms.
        if ("HiDPTAndroid Hi3751V551".equals(Build.MODEL)) {
            mMainLoop.postTaskDelayed(Earl.bind(delayCheckSystemState, this).task(), 2000); 
        } else {
            mMainLoop.postTaskDelayed(Earl.bind(delayCheckSystemState, this).task(), 600); 
        }
    }
    
    private void delayCheckSystemState() {
        // poll until the system reports boot completed
        String bootCompleted = SystemPropertiesModule.get("sys.boot_completed");
        if (TextUtils.isEmpty(bootCompleted)) {
            mMainLoop.postTaskDelayed(Earl.bind(delayCheckSystemState, this).task(), 300);        
        } else if ("1".equals(bootCompleted)) {
            L.e("launch", "~ %s Launch  boot completed ", "CheckSysModule");
            markInited();
        }
    }
    
    /**
     * Method object that Earl.bind pairs with an instance so a loop can later run the private
     * check.
     */
    private static final Method0_0<CheckSysModule, Void> delayCheckSystemState = new Method0_0<CheckSysModule, Void>(CheckSysModule.class, "delayCheckSystemState") {
        @Override
        public Void run(CheckSysModule self, Params0 p) {
            self.delayCheckSystemState();
            return null;
        }
    };
}
