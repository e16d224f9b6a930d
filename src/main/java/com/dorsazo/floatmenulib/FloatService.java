/*
 * Shows or hides a floating menu window according to a settings flag, and closes it when the
 * MagicShell service disconnects or is not installed or enabled. onCreate installs MagicShell and
 * adds a connection-state listener. Each onStartCommand refreshes the provider data, adds the
 * settings listener once, then asks SettingContentProvider to check the float menu state. The
 * listener's onFlowMenuState creates the window when given true and closes it when given false,
 * and both paths share floatMenuIsCreate and mFloatMenu. onDestroy closes the window and undoes
 * every registration.
 */
package com.dorsazo.floatmenulib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import ashy.earl.common.util.Client;
import ashy.earl.magicshell.clientapi.MagicShellClient;

import com.dorsazo.base.provider.SettingContentProvider;
import com.dorsazo.floatmenulib.ui.FloatingView;
import com.dorsazo.floatmenulib.util.ContentProviderUtil;

public class FloatService extends Service {
    private static final String TAG = "MFloatMenuService";

    /**
     * Stops a second FloatingView from being built while one is already shown; closing resets it.
     */
    private boolean floatMenuIsCreate = false;

    private FloatingView mFloatMenu;

    private ContentProviderUtil mLaunchProvider;

    private SettingContentProvider mSettingsProvider = SettingContentProvider.get() ;

    /**
     * Guards the one-time registrations in onStartCommand; onDestroy resets it after
     * unregistering.
     */
    private boolean mListenersRegistered = false;

    private Client.ServiceListener mServiceListener;


    /**
     * Only the flow-menu callback acts; the reset and launch-mode callbacks are empty.
     */
    private SettingContentProvider.SettingsContentProviderImpl mLaunchCotentLisetner =
            new SettingContentProvider.SettingsContentProviderImpl() {
        @Override
        public void onFlowMenuState(boolean b) {
            if(b){
                createFloatTopWindow();
            }else{
                closeFloatTopWindow();
            }
        }



        @Override
        public void onLaunchAppResetState() {


        }

        @Override
        public void onLaunchModeState(boolean b) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "[FloatService] onCreate ");
        // Must be set here, because onStartCommand and onDestroy call it without a null check.
        mLaunchProvider = ContentProviderUtil.getInstance() ;
        //MagicShell
        MagicShellClient.get().installMagicShell(getApplicationContext());
        mServiceListener = new Client.ServiceListener() {
            @Override
            public void onStateChanged(int state) {
                // states 1, 4 and 5 close the floating window
                switch (state) {
                    case Client.STATE_DISCONNECTED:
                    case Client.STATE_SERVIER_NOT_INSTALL:
                    case Client.STATE_SERVIER_DISABLED:
                        closeFloatTopWindow();
                        break;
                    default:
                        break;
                }
            }
        };
        MagicShellClient.get().addServiceListener(mServiceListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "[MService] onStartCommand ");

        // Runs on every start; the observer and listener are registered only on the first one.
        if (!mListenersRegistered) {
            mLaunchProvider.registerContentProviderChange() ;
        }
        // Runs on every start, not only the first, so each restart refreshes the data.
        mLaunchProvider.updateContentProData() ;
        if (!mListenersRegistered) {
            mSettingsProvider.addSettingContentProviderListener(mLaunchCotentLisetner);
            mListenersRegistered = true;
        }
        // Runs after the listener is added, so a flow-menu state reported by this check can reach
        // onFlowMenuState.
        SettingContentProvider.get().checkFlowMenuState();
        // Sticky, so the system recreates the service after killing it.
        return Service.START_STICKY;
    }


    private void createFloatTopWindow(){
        if(!floatMenuIsCreate){
            mFloatMenu = new FloatingView(this);
            mFloatMenu.createFloatView();
            floatMenuIsCreate = true;
        }
    }

    private void closeFloatTopWindow(){
        // Does nothing if no view was ever created.
        if(mFloatMenu != null){
            mFloatMenu.closeFloatView();
            floatMenuIsCreate = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"[MService]service onDestroy") ;
        super.onDestroy();
        closeFloatTopWindow();
        mLaunchProvider.unRegisterContentProviderChange();
        mSettingsProvider.moveSettingContentProviderListener(mLaunchCotentLisetner);
        // Cleared so that the next onStartCommand registers the listeners again.
        mListenersRegistered = false;
        MagicShellClient.get().removeServiceListener(mServiceListener);
    }
}
