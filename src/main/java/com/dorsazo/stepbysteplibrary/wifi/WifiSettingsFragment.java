/*
 * Shows the nearby Wi-Fi networks in a list and turns a tap on a row into either a direct
 * connection or one of three dialogs. onCreate builds an AdolphWiFiManager from the module's
 * shared context. onResume registers a broadcast receiver, attaches this fragment as the manager's
 * listener, starts a scan and fills the list, and onPause undoes all of that. Scan results pass
 * through BaseWiFiManager.excludeRepetition and constructAccessPoints into WifiListAdapter, while
 * supplicant callbacks change only the connect state of a row already listed. While the fragment
 * is resumed, the static onWifiStateChange hooks of the saved and detail dialogs point here so
 * those dialogs can make the list reload.
 */
package com.dorsazo.stepbysteplibrary.wifi;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsazo.stepbysteplibrary.R;
import com.dorsazo.stepbysteplibrary.activity.StepByStepModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WifiSettingsFragment extends Fragment implements AdapterView.OnItemClickListener, OnWifiScanResultsListener, OnSupplicantStateChangedListener,
		OnWifiStateListener {

	private static String TAG = "lk";
	private View view;
	private ListView wifi_ListView;
	private AdolphWiFiManager mAdolphWiFiManager;
	private WifiListAdapter mWifiListAdapter;
	private TextView wifi_state_TextView;
	/**
	 * Taken from StepByStepModule.mContext, not from the hosting activity; when it is null,
	 * mAdolphWiFiManager stays null and onResume, onPause and refreshData return early.
	 */
	private Context mContext;

	/**
	 * Created anew on each onResume and set back to null after unregistering in onPause, so a
	 * second unRegisterWifiListener call does nothing.
	 */
	private AdolphWiFiManager.NetworkBroadcastReceiver networkBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = StepByStepModule.mContext;
		if (mContext == null)
			return;
		mAdolphWiFiManager = new AdolphWiFiManager(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.wifi_content_main, container, false);
		initView();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("lk", "[WifiSettingsFragment] onResume");
		// Without a manager nothing is registered, so onPause later finds networkBroadcastReceiver
		// null and skips unregistering.
		if (mAdolphWiFiManager == null)
			return;

		registerWifiListener();
		mAdolphWiFiManager.setOnWifiStateListener(this);
		mAdolphWiFiManager.setOnWifiScanResultsListener(this);
		mAdolphWiFiManager.setOnSupplicantStateChangedListener(this);

		// With Wi-Fi off, the list is hidden behind a prompt to turn on WLAN; only
		// onWifiStateEnabled shows the list again.
		if (!mAdolphWiFiManager.isWifiEnabled()) {
			wifi_ListView.setVisibility(View.INVISIBLE);
			wifi_state_TextView.setVisibility(View.VISIBLE);
			wifi_state_TextView.setText("要查看可用网络，请打开WLAN");
		}
		
		// These static hooks hold one fragment at a time and are cleared in onPause, so the
		// dialogs reach this fragment only while it is resumed.
		CustomWifiSavedDialog.onWifiStateChange =this;
		CustomWifiDetailedInfoDialog.onWifiStateChange = this;

		// refreshData fills the list at once from the results the manager returns now, without
		// waiting for the scan just started.
		mAdolphWiFiManager.startScan();
		refreshData();

	}

	private void initView() {
		wifi_ListView = (ListView) view.findViewById(R.id.wifi_ListView);
		mWifiListAdapter = new WifiListAdapter(mContext);
		wifi_ListView.setAdapter(mWifiListAdapter);
		wifi_ListView.setOnItemClickListener(this);

		wifi_state_TextView = (TextView) view.findViewById(R.id.wifi_state_TextView);
	}

	private void registerWifiListener() {
		networkBroadcastReceiver = new AdolphWiFiManager.NetworkBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		mContext.registerReceiver(networkBroadcastReceiver, intentFilter);
	}

	private void unRegisterWifiListener() {
		if (networkBroadcastReceiver != null) {
			mContext.unregisterReceiver(networkBroadcastReceiver);
			networkBroadcastReceiver = null;
		}

	}

	/**
	 * Asks the manager for its current scan results and runs them through the same de-duplication
	 * and conversion as onScanResults before handing them to the adapter.
	 */
	public void refreshData() {
		if (mAdolphWiFiManager == null)
			return;
		List<ScanResult> scanResults = mAdolphWiFiManager.getScanResults();
		scanResults = BaseWiFiManager.excludeRepetition(scanResults);
		List<AccessPoint> accessPoints = constructAccessPoints(scanResults);
		mWifiListAdapter.refreshData(accessPoints);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "[WifiSettingsFragment] onItemClick position:" + position);
		AccessPoint accessPoint = mWifiListAdapter.getItem(position);
		if (accessPoint == null)
			return;

		// The tapped entry is first refreshed from the live WifiInfo and NetworkInfo, so the
		// CONNECTED test below sees the current state of the network in use.
		if (mAdolphWiFiManager.isConnectedBySSID(mContext, accessPoint.ssid)) {
			WifiInfo wifiInfo = mAdolphWiFiManager.getWifiInfo();
			NetworkInfo networkInfo = mAdolphWiFiManager.getNetworkInfo();
			accessPoint.update(wifiInfo, networkInfo);
		}

		// 未保存且未连接的无密码网络
		if (accessPoint.security == 0 && accessPoint.networkId == -1
				&& !accessPoint.isActive()) {
			// An open network is joined at once with a freshly built open config, unless a saved
			// configuration with the same SSID exists, in which case the saved dialog opens
			// instead.
			accessPoint.generateOpenNetworkConfig();
			if (!mAdolphWiFiManager.judgeExistConfigs(accessPoint.ssid)) {
				mAdolphWiFiManager.connect(accessPoint);
			} else {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				CustomWifiSavedDialog custom = CustomWifiSavedDialog.getIntance(mContext, accessPoint);
				custom.show(ft, "saveddialog");
			}

		} else if (accessPoint.getState() == NetworkInfo.DetailedState.CONNECTED) {// 已连接
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			CustomWifiDetailedInfoDialog custom = CustomWifiDetailedInfoDialog.getIntance(mContext, accessPoint);
			custom.show(ft, "detailedialog");

		} else if (mAdolphWiFiManager.judgeExistConfigs(accessPoint.ssid)) {// 已保存
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			CustomWifiSavedDialog custom = CustomWifiSavedDialog.getIntance(mContext, accessPoint);
			custom.show(ft, "saveddialog");
		} else {
			// Every other network that is neither connected nor saved under this SSID opens the
			// connect dialog.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			CustomWifiConnectDialog custom = CustomWifiConnectDialog.getIntance(mContext, accessPoint);
			custom.show(ft, "connectdialog");
		}
	}

	/**
	 * Returns null rather than an empty list when no usable network is left; the rest are sorted
	 * by AccessPoint's own ordering.
	 */
	private List<AccessPoint> constructAccessPoints(List<ScanResult> scanResults) {
		ArrayList<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
		if (scanResults != null) {
			for (ScanResult result : scanResults) {
				// Ignore hidden and ad-hoc networks.
				if (result.SSID == null || result.SSID.length() == 0 || result.capabilities.contains("[IBSS]")) {
					continue;
				}

				AccessPoint accessPoint = new AccessPoint(mContext, result);
				// Only the result whose SSID matches the current connection gets live connection
				// info; every other entry keeps what its ScanResult provided.
				if (mAdolphWiFiManager.isConnectedBySSID(mContext, accessPoint.ssid)) {
					WifiInfo wifiInfo = mAdolphWiFiManager.getWifiInfo();
					NetworkInfo networkInfo = mAdolphWiFiManager.getNetworkInfo();
					accessPoint.update(wifiInfo, networkInfo);
				}
				accessPoints.add(accessPoint);
			}
		}
		if (accessPoints.size() <= 0)
			return null;
		Collections.sort(accessPoints);
		return accessPoints;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("lk", "[WifiSettingsFragment] onPause");
		unRegisterWifiListener();
		// The dialog hooks are cleared before the null check, so they are released even when no
		// manager was ever created.
		CustomWifiSavedDialog.onWifiStateChange = null;
		CustomWifiDetailedInfoDialog.onWifiStateChange = null;
		if (mAdolphWiFiManager == null)
			return;
		mAdolphWiFiManager.removeOnWifiStateListener();
		mAdolphWiFiManager.removeOnWifiScanResultsListener();
		mAdolphWiFiManager.removeOnSupplicantStateChangedListener();
	}

	@Override
	public void onWifiStateEnabling() {
		Log.d(TAG, "[WifiSettingsFragment] onWifiStateEnabling:");
		wifi_state_TextView.setText("正在打开WLAN");

	}

	@Override
	public void onWifiStateEnabled() {
		Log.d(TAG, "[WifiSettingsFragment] onWifiStateEnabled:");
		// Only swaps visibility; the rows shown are whatever the adapter already holds until new
		// scan results arrive.
		wifi_ListView.setVisibility(View.VISIBLE);
		wifi_state_TextView.setVisibility(View.INVISIBLE);

	}

	@Override
	public void onWifiStateDisabling() {
		Log.d(TAG, "[WifiSettingsFragment] onWifiStateDisabling:");
		wifi_ListView.setVisibility(View.INVISIBLE);
		wifi_state_TextView.setVisibility(View.VISIBLE);
		wifi_state_TextView.setText("正在关闭WLAN");

	}

	@Override
	public void onWifiStateDisabled() {
		Log.d(TAG, "[WifiSettingsFragment] onWifiStateDisabled:");
		wifi_ListView.setVisibility(View.INVISIBLE);
		wifi_state_TextView.setVisibility(View.VISIBLE);
		wifi_state_TextView.setText("要查看可用网络，请打开WLAN");
	}

	@Override
	public void onWifiStateUnknown() {
	}

	@Override
	public void onWifiStateChange() {
		Log.d(TAG, "[WifiSettingsFragment] onWifiStateChange:");
		// Reloads the whole list from the manager rather than patching a single row.
		refreshData();

	}

	@Override
	public void onScanResults(List<ScanResult> scanResults) {
		Log.d(TAG, "[WifiSettingsFragment] onScanResults:" + scanResults.size());
		// Uses the list that the callback delivers instead of asking the manager, then follows the
		// same path as refreshData.
		scanResults = BaseWiFiManager.excludeRepetition(scanResults);
		List<AccessPoint> accessPoints = constructAccessPoints(scanResults);
		mWifiListAdapter.refreshData(accessPoints);
	}

	/**
	 * The row of the network with this quoted SSID, as the supplicant callbacks get it, or -1.
	 */
	private int positionOf(String ssid) {
		// Linear search in row order; when several rows match, the first one is returned.
		for (int i = 0; i < mWifiListAdapter.getCount(); i++) {
			if (AccessPoint.convertToQuotedString(mWifiListAdapter.getItem(i).ssid).equals(ssid)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onSupplicantDisConnected(String info) {
		Log.d(TAG, "[WifiSettingsFragment] onSupplicantDisConnected  已保存 :" + info);

		// Every supplicant callback changes only the row of the network it names, if listed.
		int position = positionOf(info);
		AccessPoint accessPoint = mWifiListAdapter.getItem(position);
		if (accessPoint == null)
			return;
		
		accessPoint.connectState = AccessPoint.ConnectState.DISCONNECTED;
		// Only the row at this position is handed to updateItemView; other rows and their order
		// stay as they are.
		mWifiListAdapter.updateItemView(position, wifi_ListView, accessPoint);

	}

	@Override
	public void onSupplicantInactive(String info) {
		// Only logged; an inactive supplicant leaves every row's state unchanged.
		Log.d(TAG, "[WifiSettingsFragment] onSupplicantInactive :" + info);

	}

	@Override
	public void onSupplicantGetIp(String info) {
		Log.d(TAG, "[WifiSettingsFragment] onSupplicantGetIp 正在获取IP :" + info);

		int position = positionOf(info);
		AccessPoint accessPoint = mWifiListAdapter.getItem(position);
		if (accessPoint == null)
			return;
		// Obtaining an IP address is shown on the row as the GROUP_HANDSHAKE state.
		accessPoint.connectState = AccessPoint.ConnectState.GROUP_HANDSHAKE;
		mWifiListAdapter.updateItemView(position, wifi_ListView, accessPoint);

	}

	@Override
	public void onSupplicantAssociating(String info) {
		Log.d(TAG, "[WifiSettingsFragment] onSupplicantAssociating 正在进行身份验证 :" + info);
		int position = positionOf(info);
		AccessPoint accessPoint = mWifiListAdapter.getItem(position);
		if (accessPoint == null)
			return;
		accessPoint.connectState = AccessPoint.ConnectState.ASSOCIATING;
		mWifiListAdapter.updateItemView(position, wifi_ListView, accessPoint);

	}

	@Override
	public void onSupplicantUnAuthenticate(String info) {
		Log.d(TAG, "[WifiSettingsFragment] onSupplicantUnAuthenticate 身份验证出现问题 :" + info);
		int position = positionOf(info);
		AccessPoint accessPoint = mWifiListAdapter.getItem(position);
		if (accessPoint == null)
			return;
		accessPoint.connectState = AccessPoint.ConnectState.UNAUTHENTICATION;
		mWifiListAdapter.updateItemView(position, wifi_ListView, accessPoint);

	}

	@Override
	public void onSupplicanConnected(String info) {
		Log.d(TAG, "[WifiSettingsFragment] onSupplicanConnected 已连接 :" + info);
		int position = positionOf(info);
		AccessPoint accessPoint = mWifiListAdapter.getItem(position);
		if (accessPoint == null)
			return;
		// The row is marked COMPLETED without re-reading WifiInfo; its other details change only
		// on the next full refresh.
		accessPoint.connectState = AccessPoint.ConnectState.COMPLETED;
		mWifiListAdapter.updateItemView(position, wifi_ListView, accessPoint);
	}

}
