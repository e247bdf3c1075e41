/*
 * Decides whether and where each ad impression is shown once its request is ready. A lazily
 * created singleton registers for activity changes, moves one shared default view wrapper into
 * each new activity, and keeps a table of registered views keyed by activity hash code and image
 * size index. The show methods run requests through ShowCodeFragment: requests still loading get a
 * handler and are parked as pending, and finished ones go straight to showImpl. showImpl serves
 * size index 0 from the default wrapper and other sizes from the table, and reports each skipped
 * case to the listener, when one is given, as onFinish with a null result.
 */
package com.veldetix.sdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.AFShowListener;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.request.AFActiveRequest;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.request.AFRequest;
import com.veldetix.sdk.request.AFRequestHandler;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.request.AFRequestType;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;

import java.util.Hashtable;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class AFViewManager implements AFOnChangeActivityListener {

	private static AFViewManager instance = null;
	/**
	 * The first call builds the instance, and the constructor registers it as an activity-change
	 * listener, so activity tracking starts with that call.
	 */
	public static AFViewManager getInstance() {
		if (instance == null) {
			instance = new AFViewManager();
		}
		return instance;
	}
	
	@SuppressLint("UseSparseArrays")
	private AFViewManager() {
		this.viewTable = new ViewTable();
		
		AFActivityManager manager = AFActivityManager.getInstance();
		manager.addChangeActivityListener(this);
	}

	@Override
	public void onChangeActivity(Activity prevActivity, Activity newActivity) {
		// The wrapper is built once, against the first activity seen, starts hidden, and the same
		// object is reused for every later activity.
		if (defaultViewWrapper == null) {
			defaultViewWrapper = new AFDefaultViewWrapper(newActivity);
			defaultViewWrapper.setVisibility(View.GONE);
		} 
		
		
		// An Android view can have only one parent, so the wrapper is detached from the previous
		// activity's content before being added to the new one; adding it while still attached
		// throws IllegalStateException.
		ViewGroup groupView = (ViewGroup)defaultViewWrapper.getParent();
		if (groupView != null) {
			groupView.removeView(defaultViewWrapper);
		}
		
		newActivity.addContentView(defaultViewWrapper, defaultViewWrapper.getLayoutParams());
		
	}
	
	private ViewTable viewTable = null;
	/**
	 * Stays null until the first activity change; closeDefaultView and setDeviceIdVisible use it
	 * without a null check, so they need an activity change to have happened first.
	 */
	private AFDefaultViewWrapper defaultViewWrapper = null;

	/**
	 * Sizes -1 and 0 are ignored, 0 being the index showImpl serves from the default wrapper; the
	 * view is stored under whichever activity the activity manager reports now, and nothing is
	 * stored if there is none.
	 */
	public void matchView(int imageSize, AFView view) {
		if ((imageSize == -1) || (imageSize == 0)) {
			return ; 
		}
		
		viewTable.put(imageSize, view);
	}
	
	/**
	 * One animation flag and listener are shared by every request the request manager's foreach
	 * hands to the fragment.
	 */
	public void show(boolean useAnimation, AFShowListener listener) {
		AFRequestManager manager = AFRequestManager.getInstance();
		manager.foreach(new ShowCodeFragment(useAnimation, listener));
	}
	
	/**
	 * The request for eventIndex must exist, because run reads its type without a null check.
	 */
	public  void show(int eventIndex, boolean useAnimation, AFShowListener listener) {
		AFRequestManager rqManager = AFRequestManager.getInstance();
		AFRequest request = rqManager.getRequest(eventIndex);
		new ShowCodeFragment(useAnimation, listener).run(eventIndex, request);
		
	}
	
	
	/**
	 * Only the first impression decides the branch: push messages open their click URL directly,
	 * and anything else goes through the normal show path.
	 */
	public  void showMesageBoxCampaign(AFImpressionRequest impressionRequest) {
		if( (impressionRequest.getImpressions() != null) && (impressionRequest.getImpressions().size() != 0)) {
			AdInfo ad = impressionRequest.getImpressions().get(0);
			
			if(ad.impression.messageType.equals("push")) {
				AFLogger.d("showMesageBoxCampaign Push");
				
				// A failure here, such as no app able to handle the URI, is only logged, so the
				// display is still reported below.
				try
				{
					String deeplink = ad.impression.clickUrl;
					if ((deeplink != null) && (deeplink.length() > 0)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
						AFActivityManager.getInstance().getActivity().startActivity(intent);
						
						if (AFConfig.isTestMode())
							AFLogger.i_ex("Run deep link: " + deeplink);
					}
				}
				catch (Exception e)
				{
					Log.w("Nudge",e.getMessage());        	
				}
				
				// Display is reported even when the link is empty or did not open.
				AFRequestManager rqManager = AFRequestManager.getInstance();
				rqManager.requestDisplay(impressionRequest);
			}
			else {
				AFLogger.d("showMesageBoxCampaign inApp");
				// run ignores its key, so 0 is passed only to fill the parameter; no listener is
				// given, so no one is told the outcome.
				new ShowCodeFragment(true, null).run(0, impressionRequest);
			}
		}
	}
	
	/**
	 * Reached from InProgressActiveRequestHandler; an error is only reported, with the event index
	 * of the embedded impression request, and otherwise that impression request takes the
	 * impression path.
	 */
	private void showImpl(AFActiveRequest request, boolean useAnimation, AFShowListener listener) {
		if (request.isError()) {
			if (listener != null) {
				int eventIndex = request.getImpressionRequest().getEventIndex();
				listener.onFinish(eventIndex, null);
				
			}
		}
		else {
			this.showImpl(request.getImpressionRequest(), useAnimation, listener);
		}
	}
	


	private void showImpl(AFImpressionRequest request, boolean useAnimation, AFShowListener listener) {
		AFRequestManager aRequestManager = AFRequestManager.getInstance();
		// Whatever path leads here, directly or through an in-progress handler, the request stops
		// being pending before anything else is decided.
		aRequestManager.removePedingRequest(request);
		if (request.isError()) {
			request.cancelContents();
			
			if (listener != null) {
				int eventIndex = request.getEventIndex();				
				listener.onFinish(eventIndex, null);
			}
		}		
		else {			
			int eventIndex = request.getEventIndex();			
			
			///////////////////////////////////////////////////////////////////////
			int imageSize = request.getImageSizeIndex();
			AdInfo adInfo = request.getAdInfo();
			AFView view = null;
			// Expiry and reward checks apply only to image views, never to the default wrapper at
			// index 0.
			if (imageSize != 0) {
				if (adInfo.isExpired()) {
					if (listener != null) {
						int requestEventIndex = request.getEventIndex();	
						listener.onFinish(requestEventIndex, null);
					}

					return;
				}
				
				if (adInfo.hasReward()) {
					if (adInfo.reward.type == AdInfo.REWARD_TYPE.INCENTIVIZED) {
						AFActivityManager aActivityManager = AFActivityManager.getInstance();
						Context context = aActivityManager.getApplicationContext();
						// For incentivized rewards, an already installed target app makes the ad
						// ineligible: the exception goes to the global handler and nothing is
						// shown.
						boolean isTargetAppInstalled = AFRewardManager.checkPackage(context, adInfo.impression.installIdentifier);
						if (isTargetAppInstalled) {
							AFException exception = new AFException(AFExceptionCode.INVALID_REWARD_APP_INSTALLED);
							AFGlobal.onExceptionCaught(exception);							
							
							if (listener != null) {
								int requestEventIndex = request.getEventIndex();	
								listener.onFinish(requestEventIndex, null);
							}

							return;
						}
					}
				}
			}
			///////////////////////////////////////////////////////////////////////
			
			if (imageSize == 0) {
				//for default
				view = this.defaultViewWrapper;
			}			
			else {
				//for image 
				view = viewTable.findByImageSizeIndex(imageSize);
			}

			// No view was registered for this size in the current activity, for example after
			// switching to an activity that never called matchView for it.
			if (view == null) {
				AFException exception = new AFException(AFExceptionCode.NO_IMAGE_SIZE_TYPE_INDEX, imageSize);
				AFGlobal.onExceptionCaught(exception);				

				if (listener != null) {
					listener.onFinish(eventIndex, null);
				}
			}
			else {
				// A view in the current activity already showing this event index is closed first,
				// so among the views searched one event has at most one open view.
				AFView previousView = viewTable.findByEventIndex(eventIndex);
				if (previousView != null) {
					previousView.close();
				}
				
				view.show(request, useAnimation, listener);
				
				//만약 default 광고일 경우 view더 이상 process하면 안됨.
				if ((imageSize != 0) && (adInfo.isTestModeEnabled() == false)) {
					AFRequestManager rqManager = AFRequestManager.getInstance();
					rqManager.requestDisplay(request);
				}
			}
		}
	}


	/**
	 * Two-level table: activity hash code to a map from image size index to view. For example,
	 * matchView(2, v) while activity A is current stores A.hashCode() to {2: v}; after a switch to
	 * activity B, findByImageSizeIndex(2) returns null until B registers its own view. All methods
	 * synchronize on this table.
	 */
	private class ViewTable {
		
		private class ViewTableImpl extends Hashtable<Integer, AFView> {
			private static final long serialVersionUID = -7584199050440801737L;
		}
		
		private class ActivityTable extends Hashtable<Integer, ViewTableImpl> {
			private static final long serialVersionUID = 6370771359989753057L;
		}
		
		private ActivityTable activityTable = null;
		
		public ViewTable() {
			activityTable = new ActivityTable();
		}

		public synchronized AFView findByImageSizeIndex(int imageSizeIndex) {
			AFActivityManager manager = AFActivityManager.getInstance();
			Activity activity = manager.getActivity();
			if (activity != null) {
				ViewTableImpl viewTable = activityTable.get(activity.hashCode());
				if (viewTable != null) {
					return viewTable.get(imageSizeIndex);
				}
			}
			
			return null;
		}
		
		public synchronized AFView findByEventIndex(int eventIndex) {
			AFActivityManager manager = AFActivityManager.getInstance();
			Activity activity = manager.getActivity();
			
			if (activity == null) {
				return null;
			}
			
			ViewTableImpl viewTable = activityTable.get(activity.hashCode());
			if (viewTable == null) {
				return null;
			}

			// Linear scan of the current activity's views; Hashtable order is unspecified, so if
			// two views hold requests with the same event index either may be returned.
			for (AFView view : viewTable.values()) {
				AFImpressionRequest request = view.getImpressionRequest();
				if (request != null) {
					if (eventIndex == request.getEventIndex()) {
						return view;
					}
				}
			}
			
			return null;
		}
		
		public synchronized AFView put(Integer imageSizeIndex, AFView view) {
			AFActivityManager manager = AFActivityManager.getInstance();
			Activity activity = manager.getActivity();
			if (activity != null) {
				ViewTableImpl viewTable = activityTable.get(activity.hashCode());
				if (viewTable == null) {
					viewTable = new ViewTableImpl();
					activityTable.put(activity.hashCode(), viewTable);
				}
				
				// Replaces any view already stored for this size and returns it; null means none
				// was stored or there is no current activity.
				return viewTable.put(imageSizeIndex, view);
			}
			
			return null;
		}
		
		/**
		 * After the default object text, emits one line per view as activity hash, size index and
		 * view joined by double colons.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(super.toString() + "\n");
			
			ViewTableImpl viewTable = null;
			for (Map.Entry<Integer, ViewTableImpl> activityTableEntry : activityTable.entrySet()) {
				viewTable = activityTableEntry.getValue();
				
				for (Map.Entry<Integer, AFView> viewTableEntry : viewTable.entrySet()) {
					builder.append(activityTableEntry.getKey() + "::" +
							viewTableEntry.getKey() + "::" +
							viewTableEntry.getValue() + "\n");
				}
			}
			
			return builder.toString();
		}
	}
	
	/**
	 * Captures the show call's animation flag and listener so the impression path can run later,
	 * when the pending request finishes.
	 */
	public class InProgressImpressionRequestHandler extends AFRequestHandler<AFImpressionRequest> {
		
		private boolean useAnimation = false;
		private AFShowListener showListener = null;

		public InProgressImpressionRequestHandler(boolean useAnimation, AFShowListener showListener) {
			this.useAnimation = useAnimation;
			this.showListener = showListener;
		}

		@Override
		public void onFinish(AFImpressionRequest request) {
			showImpl(request, useAnimation, showListener);
		}
		
		public AFShowListener getShowListener() {
			return showListener;
		}		
	}
	
	/**
	 * Same as the impression handler, but for active requests, whose showImpl unwraps the embedded
	 * impression request.
	 */
	public class InProgressActiveRequestHandler extends AFRequestHandler<AFActiveRequest> {
		
		private boolean useAnimation = false;
		private AFShowListener showListener = null;

		public InProgressActiveRequestHandler(boolean useAnimation, AFShowListener showListener) {
			this.useAnimation = useAnimation;
			this.showListener = showListener;
		}

		@Override
		public void onFinish(AFActiveRequest request) {
			showImpl(request, useAnimation, showListener);
		}
		
		public AFShowListener getShowListener() {
			return showListener;
		}		
	}	
	
	public class ShowCodeFragment implements AFRequestManager.ForeachCodeFragment {

		private boolean useAnimation = false;
		private AFShowListener showListener = null;

		public ShowCodeFragment(boolean useAnimation, AFShowListener showListener) {
			this.useAnimation = useAnimation;
			this.showListener = showListener;
		}
		
		@Override
		public void run(Integer key, AFRequest request) {
			AFRequestType type = request.getRequestType();
			switch (type)
			{
			case IMPRESSION:
			{
				AFImpressionRequest iRequest = (AFImpressionRequest) request;
				// Cached impression requests are skipped entirely, and requests neither in
				// progress nor finished are left untouched.
				if (iRequest.isCache() == false)
				{
					if (iRequest.isInProgress()) {
						//만약 보여질 수 있는 상태로의 변경될 경우 대한 핸들러 설정하고,
						iRequest.setRequestHandler(new InProgressImpressionRequestHandler(useAnimation, showListener));
						//요청을 pending 시킨다. (onFinish or onError)
						AFRequestManager.getInstance().addPedingRequest(request);
					}
					else if (iRequest.isFinished()){
						//show를 부를 수 있는 상태라면 바로 부른다.
						AFViewManager.this.showImpl(iRequest, useAnimation, showListener);
					}
				}
			}
				break;
				
			case ACTIVE:
			{
				AFActiveRequest aRequest = (AFActiveRequest) request;
				
				if (aRequest.isInProgress()) {
					//만약 보여질 수 있는 상태로의 변경될 경우 대한 핸들러 설정하고,
					aRequest.setRequestHandler(new InProgressActiveRequestHandler(useAnimation, showListener));
					//요청을 pending 시킨다. (onFinish or onError)
					AFRequestManager.getInstance().addPedingRequest(request);
				}
				else if (aRequest.isFinished()){
					//show를 부를 수 있는 상태라면 바로 부른다.
					AFViewManager.this.showImpl(aRequest.getImpressionRequest(), this.useAnimation, this.showListener);
				}
			}
				break;

			default:
				break;
			}
		}	
		
		public AFShowListener getShowListener() {
			return showListener;
		}
	}
	
	public void closeDefaultView(boolean useAnimation)
	{
		defaultViewWrapper.close(useAnimation);
	}
	
	public void setDeviceIdVisible(boolean visible)
	{
		defaultViewWrapper.setDeviceIdVisible(visible);
	}
	
	public int getDefaultViewVisibility()
	{
		// Before the first activity change there is no wrapper, which counts as gone.
		if (defaultViewWrapper == null)
			return View.GONE;
		
		return defaultViewWrapper.getVisibility();
	}
	
	public boolean isUserClickedDefaultView()
	{
		// Without a wrapper there can have been no click.
		if (defaultViewWrapper == null)
			return false;
		
		return defaultViewWrapper.isUserClicked();
	}
}
