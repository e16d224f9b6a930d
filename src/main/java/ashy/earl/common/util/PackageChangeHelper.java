/*
 * Turns system package broadcasts into ExtraInfo events for registered PackageListener objects.
 * Each listener names the reasons it wants as a bit mask. Adding or removing a listener recomputes
 * the union of all masks and re-registers one receiver whose filter holds only the matching
 * actions. On delivery the receiver maps the action to a reason bit plus extra flags and strips
 * the package scheme from the data string. notifyPakageChanged then hands the event to each
 * listener whose mask overlaps that bit, and get returns the one shared instance.
 */
package ashy.earl.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PackageChangeHelper {
	private static final String TAG = "Package";

	/**
	 * Volatile so that the unlocked first check in get sees a fully built instance.
	 */
	private static volatile PackageChangeHelper sSelf;

	public static final int REASON_ADDED = 1;
	public static final int REASON_REPLACED = 1 << 2;
	public static final int REASON_REMOVED = 1 << 3;
	public static final int REASON_FULLY_REMOVED = 1 << 4;
	public static final int REASON_CHANGED = 1 << 5;
	public static final int REASON_DATA_CLEARED = 1 << 6;
	/**
	 * Union of all six reason bits; a listener built with it receives every kind of event.
	 */
	public static final int REASON_ALL = REASON_ADDED | REASON_REPLACED | REASON_REMOVED
			| REASON_FULLY_REMOVED | REASON_CHANGED | REASON_DATA_CLEARED;

	/**
	 * Extra flags reported in ExtraInfo.flag; they use a bit space separate from the REASON
	 * values.
	 */
	public static final int FLAG_REPLACING = 1;
	public static final int FLAG_DATA_REMOVED = 1 << 1;
	public static final int FLAG_DONT_KILL_APP = 1 << 2;

	private final Context mAppContext;
	private boolean mPackageBroadcastRegisted;
	/**
	 * Mask the receiver is currently registered for; 0 means not registered, which is also the
	 * starting state.
	 */
	private int mCurrentReason;
	private ModifyList<PackageListener> mListeners = new ModifyList<>();
    private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			if (L.loggable(TAG, L.DEBUG)) {
				L.d(TAG, "" + intent.getAction());
			}
            String reason = intent.getAction();
			int reasonFlag = 0;
			int extraFlag = 0;
			String[] changeList = null;
			// Broadcast data is a package URI, so the scheme prefix is dropped to leave the bare
			// package name.
			String pkgName = intent.getDataString();
			if ((pkgName != null) && pkgName.startsWith("package:")) {
				pkgName = pkgName.substring("package:".length());
			}
			// 0 is used when the broadcast carries no uid.
			int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
            if (Intent.ACTION_PACKAGE_ADDED.equals(reason)) {
				reasonFlag = REASON_ADDED;
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					extraFlag |= FLAG_REPLACING;
				}
			} else if (Intent.ACTION_PACKAGE_REPLACED.equals(reason)) {
				reasonFlag = REASON_REPLACED;
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(reason)) {
				reasonFlag = REASON_REMOVED;
                if (intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false)) {
					extraFlag |= FLAG_DATA_REMOVED;
				}
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					extraFlag |= FLAG_REPLACING;
				}
			} else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(reason)) {
				reasonFlag = REASON_FULLY_REMOVED;
				// A fully removed package always has its data removed
				extraFlag = FLAG_DATA_REMOVED;
			} else if (Intent.ACTION_PACKAGE_CHANGED.equals(reason)) {
				reasonFlag = REASON_CHANGED;
                if (intent.getBooleanExtra(Intent.EXTRA_DONT_KILL_APP, false)) {
					extraFlag |= FLAG_DONT_KILL_APP;
				}
                changeList = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
			} else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(reason)) {
				reasonFlag = REASON_DATA_CLEARED;
			}
			// An action outside the six leaves reasonFlag at 0, which no listener mask can
			// overlap, so such an event reaches nobody.
			notifyPakageChanged(new ExtraInfo(reasonFlag, uid, extraFlag, pkgName, changeList));
        }
    };

	/**
	 * Double-checked locking takes the lock only while no instance exists. The application context
	 * is kept so the singleton does not hold whatever context the first caller passed.
	 */
	public static PackageChangeHelper get(Context context) {
		if (sSelf != null) {
			return sSelf;
		}
		synchronized (PackageChangeHelper.class) {
			if (sSelf == null) {
				sSelf = new PackageChangeHelper(context.getApplicationContext());
			}
		}
		return sSelf;
	}

	private PackageChangeHelper(Context appContext) {
		mAppContext = appContext;
	}

	private void notifyPakageChanged(ExtraInfo extra) {
		for (PackageListener listener : mListeners) {
			// Bitwise match: a listener with intoReason REASON_ADDED | REASON_REMOVED (1 | 8 = 9)
			// gets a REASON_REMOVED event (9 & 8 = 8) but not a REASON_CHANGED one (9 & 32 = 0).
			if ((listener.intoReason & extra.reason) != 0) {
				listener.onPackageChagned(extra);
			}
		}
	}

	public void addListener(PackageListener listener) {
		mListeners.add(listener);
		updateReceiver();
	}

	public void removeListener(PackageListener listener) {
		mListeners.remove(listener);
		updateReceiver();
	}

	private void updateReceiver() {
		int reason = 0;
		for (PackageListener l : mListeners) {
			reason |= l.intoReason;
		}
		// An unchanged union means the current filter already fits, so nothing is re-registered;
		// this also covers adding a listener whose mask is 0.
		if (mCurrentReason == reason) {
			return;
		}
		mCurrentReason = reason;
		if (reason == 0) {
			if (!mPackageBroadcastRegisted) {
				return;
			}
			mPackageBroadcastRegisted = false;
			mAppContext.unregisterReceiver(mPackageReceiver);
		} else {
			// A registered receiver's filter cannot be edited, so the receiver is unregistered and
			// registered again with the new set of actions.
			if (mPackageBroadcastRegisted) {
				mAppContext.unregisterReceiver(mPackageReceiver);
			}
			mPackageBroadcastRegisted = true;
			IntentFilter pkgFilter = new IntentFilter();
			if ((reason & REASON_ADDED) != 0) {
				pkgFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			}
			if ((reason & REASON_REPLACED) != 0) {
				pkgFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			}
			if ((reason & REASON_REMOVED) != 0) {
				pkgFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			}
			if ((reason & REASON_FULLY_REMOVED) != 0) {
				pkgFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
			}
			if ((reason & REASON_CHANGED) != 0) {
				pkgFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			}
			if ((reason & REASON_DATA_CLEARED) != 0) {
				pkgFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
			}
			// Package broadcasts carry a data URI, and a filter that lists no data scheme would
			// not match them.
			pkgFilter.addDataScheme("package");
			mAppContext.registerReceiver(mPackageReceiver, pkgFilter);
		}
	}

	/**
	 * Immutable snapshot of one broadcast; changeList is filled only for REASON_CHANGED events.
	 */
	public static class ExtraInfo {
		public final int reason;
		public final int uid;
		public final int flag;
		public final String pkgName;
		public final String[] changeList;

		public ExtraInfo(int reason, int uid, int flag, String pkgName, String[] changeList) {
			this.reason = reason;
			this.uid = uid;
			this.flag = flag;
			this.pkgName = pkgName;
			this.changeList = changeList;
		}
	}

	/**
	 * The mask is fixed at construction, and updateReceiver reads it on every add and remove.
	 */
	public static abstract class PackageListener {
		public final int intoReason;
		protected PackageListener(int _intoReason) {
			intoReason = _intoReason;
		}
		protected abstract void onPackageChagned(ExtraInfo extra);
	}
}
