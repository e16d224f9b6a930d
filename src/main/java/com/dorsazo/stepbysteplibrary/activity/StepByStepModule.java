/*
 * A lazy singleton module whose init prepares the library's startup state. It stores the app
 * context and resources in static fields and posts a background fetch of the environment info. It
 * then checks the bind state and either requests a verify code or clears the saved one. Last, it
 * broadcasts a clear-data action and calls markInited. start() passes ScreenDataHelper.get() to
 * initAfter.
 */
package com.dorsazo.stepbysteplibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import ashy.earl.common.app.App;
import ashy.earl.common.app.Module;
import ashy.earl.common.task.Task;
import ashy.earl.common.util.L;

import com.dorsazo.base.ScreenDataHelper;
import com.dorsazo.base.util.SharedPreferencesUtils;
import com.dorsazo.data.EnvInfo;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.stepbysteplibrary.net.GetVerifyCode;
import com.dorsazo.stepbysteplibrary.utils.CommonUtils;

public class StepByStepModule extends Module {


    private String action = "clear.settings.data.broadcast";

    public static final String TAG = "lk_stepbystep_module";

    /**
     * volatile makes the double-checked locking in get() publish a fully built instance to other
     * threads.
     */
    private static volatile StepByStepModule sSelf;

    private StepByStepModule() {}

    /**
     *  获取当前包的上下文，Resouces
     */
    public static Context mContext;
    public static Resources mResources;



    @Override
    protected void init() {

        L.d("launch","%s~ init...",TAG);

        //保存上下文和资源
        mContext =  App.getAppContext();
        mResources =  mContext.getResources();


       //获取环境列表 (主要是获取baseurl)
        getBaseUrl();

        //判断是否需要绑定，如需要，获取校验码；如不需要，清除保存的校验码
        boolean isBind= CommonUtils.judgeIsBind();
        L.d("launch","%s~ init screen info bind =%b",TAG, isBind);

        // Not bound: a new verify code is requested. Bound: the stored verifyCode and expired_tm
        // entries are removed.
        if(!isBind){
            GetVerifyCode.get();
        }else{
            SharedPreferencesUtils.getInstance().removeString("verifyCode");
            SharedPreferencesUtils.getInstance().removeString("expired_tm");
        }

        //发送广播给设置，清除数据缓存
        sendBoradCastToSettings(mContext);

        markInited();

    }


    public void start() {
        initAfter(ScreenDataHelper.get());
    }


    public static StepByStepModule get() {
        if (sSelf != null) {
            return sSelf;
        }

        synchronized (StepByStepModule.class) {
            if (sSelf == null) {
                sSelf = new StepByStepModule();
            }
        }

        return sSelf;
    }


    /**
     * 获取环境，主要是获取baseurl
     */
    private void getBaseUrl() {

        App.getBgLoop().postTask(new Task() {
            @Override
            public void run() {

                try {
                    // The fetch is given 5000 as its limit; a NetCoreException only prints a stack
                    // trace and leaves the stored values as they were.
                    EnvInfo envInfo = NetCore.get().fetchEnvInfo(5 * 1000);
                    // Only the first environment and its first base URL are saved, under the keys
                    // nameEn and baseUrl.
                    String nameEn = envInfo.envList.get(0).nameEn;
                    SharedPreferencesUtils.getInstance().putString("nameEn", nameEn);
                    String baseurl = envInfo.envList.get(0).baseUrls.get(0);
                    SharedPreferencesUtils.getInstance().putString("baseUrl", baseurl);

                } catch (NetCoreException e) {
                    e.printStackTrace();
                }

            }

        });

    }



    /**
     *
     * 开机向设置发送清除数据缓存广播
     *
     *
     */
    private void sendBoradCastToSettings(Context context){
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

}
