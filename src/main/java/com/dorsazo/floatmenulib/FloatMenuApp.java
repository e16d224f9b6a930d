/*
 * Keeps a single app-wide object whose construction stores the given context in a static field,
 * then uses that context to start FloatService. Call getInstance first, since getAppContext
 * returns null and startFloatMenuService does nothing until the constructor has stored a context.
 */
package com.dorsazo.floatmenulib;

import android.content.Context;
import android.content.Intent;

/**
 * app实例， 管理服务
 */
public class FloatMenuApp {
    public static Intent serviceIntent;
    private static FloatMenuApp instance;
    private static Context mContext;

    public static Context getAppContext()	{
        return mContext;
    }

    /**
     * 单例模式
     * @param context 全局context
     * @return app实例
     */
    public static FloatMenuApp getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatMenuApp.class) {
                // Only the first call's context is kept; contexts passed to later calls are
                // ignored.
                if (instance == null) {
                    instance = new FloatMenuApp(context);
                }
            }
        }
        return instance;
    }

    private FloatMenuApp(Context context)	{
        mContext = context;
    }

    /**
     * 启动服务
     */
    public void startFloatMenuService() {
        // With no stored context no service is started, and serviceIntent keeps its previous
        // value.
        if(mContext == null) return;

        // The intent is kept in a static field, where other code can reach it later.
        serviceIntent = new Intent(mContext, FloatService.class);
        mContext.startService(serviceIntent);
    }
}
