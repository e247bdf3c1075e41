/*
 * Holds the current Activity in a lazily created singleton and tells registered listeners when it
 * changes. The first non-null Activity also triggers loading of user IDs, custom parameters,
 * purchase count and config from its application context.
 */
package com.veldetix.sdk.view;

import android.app.Activity;
import android.content.Context;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.etc.AFConfig;

import java.util.ArrayList;
import java.util.List;

public class AFActivityManager {
	private static AFActivityManager instance = null;
	private Activity activity = null;
	List<AFOnChangeActivityListener> listeners = null;
	
	public static AFActivityManager getInstance() {
		if( instance == null ) instance = new AFActivityManager();
		return instance;
	}
	
	private AFActivityManager() {
		listeners = new ArrayList<AFOnChangeActivityListener>();
	}
	
	public void setActivity( final Activity newActivity ) {
		boolean isReload = false;
		// On the first set, AFViewManager's instance is created before any listener fires. A
		// reload is flagged only when the incoming Activity is non-null.
		if( getActivity() == null ) {
			// 事前にAFViewManagerがインスタンス作成されることを想定した実装
			AFViewManager.getInstance();
			if( newActivity != null ) isReload = true;
		}
		// Listeners fire only on a real change and get the previous and new Activity, either of
		// which may be null.
		if( getActivity() != newActivity ) {
			final Activity prevActivity = getActivity();
			activity = newActivity;
			for( AFOnChangeActivityListener listener : listeners ) {
				listener.onChangeActivity( prevActivity, newActivity );
			}
		}
		// Restores run after the listeners, so listeners see the new Activity before stored
		// settings are loaded.
		if( isReload ) {
			// Activityがセットされていれば、Activity設定時に1度だけ呼ばれる
			// 一度Activityが設定されて、その後nullがセットされる事は想定してない
			AFUserProfile.getInstance().loadUserIdValues();
			AFConfig.restoreCustomParameters( newActivity.getApplicationContext() );
			AFConfig.restoreInAppPurchaseCount( newActivity.getApplicationContext() );
			AFConfig.restoreConfig( newActivity.getApplicationContext() );
		}
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	public Context getApplicationContext() {
		// Null until an Activity has been set.
		return ( activity == null ? null : activity.getApplicationContext() );
	}
	
	public void addChangeActivityListener( AFOnChangeActivityListener listener ) {
		listeners.add( listener );
	}
}
