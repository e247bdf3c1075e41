/*
 * A single process-wide AFConfig instance holds the API key, the test flag, the server-sent config
 * and the user's custom parameters, and persists them through AFSharedPreference. Timeout and
 * animation getters use a non-zero server value, otherwise a built-in default, and the connection
 * and message timeouts first take a positive AFRequestManager timeout. Custom-parameter writes go
 * through setCustomParameterObject. It stores the value, adds the numeric change to a per-day
 * stickiness map, and saves or queues the change when no context exists. It then notifies AFGlobal
 * and arms a timer, so one profile update covers each interval. Queued changes are replayed by
 * restoreCustomParameters(Context), and updateConfig prunes the stickiness data to the server's
 * key list and to today's date. Many methods lock AFConfig.class, which is also the monitor of its
 * static synchronized methods, so nested locking re-enters the same lock.
 */
package com.veldetix.sdk.etc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.packet.AFSessionPacket;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.sdk.util.AFTimer;
import com.veldetix.sdk.view.AFActivityManager;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

@SuppressLint("UseSparseArrays")
public class AFConfig {
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////  Constants  /////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final long kDefaultConnectionTimeoutInterval = 11000;
	/**
	 * Fallback timeouts in milliseconds, used when neither an override nor a non-zero server value
	 * applies.
	 */
	private static final long kDefaultMessageTimeoutInterval    = 10000;
	private static final long kDefaultContentTimeoutInterval    = 5000;
	private static final long kDefaultCustomParamsTimerInterval = 1000 * 10; // msec
	
	/**
	 * Animation defaults in milliseconds, used when no config is loaded or the matching view_data
	 * value is zero.
	 */
	private static final long kDefaultDelayAnimationDuration    = 250;
	private static final long kDefaultShowAnimationDuration     = 300;
	private static final long kDefaultCloseAnimationDuration    = 300;

	/**
	 * The custom-parameter and stickiness maps use the WithUser preference calls, while the
	 * config, the restore flag and the purchase count use the plain ones.
	 */
	private static final String CONFIG_KEY = "fresca_config";
	private static final String NEED_RESTORE_FLAG_KEY = "restore_flag";
	private static final String CUSTOM_PARAM_KEY = "custom_parameters";
	private static final String STICKINESS_CUSTOM_PARAM_KEY = "stickiness_custom_parameters";
	private static final String PURCHASE_COUNT_KEY = "purchase_count";

	////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////  Static Methods  //////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private static AFConfig instance = null;
	/**
	 * Creates the instance on first use; every static accessor below reaches state through it.
	 */
	public static AFConfig getInstance(){
		if( AFConfig.instance == null){
			AFConfig.instance = new AFConfig();
		}
		return AFConfig.instance;
	}
	private AFConfig(){
		//nothing
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////// Base Setting Parameters ////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private String apiKey = null;
    private boolean isTestMode;
	
	public static void setApiKey(String apiKey){ getInstance().apiKey = apiKey;}
	public static String getApiKey(){return getInstance().apiKey;}

    public static boolean isTestMode() {
        return getInstance().isTestMode;
    }

    public static void setTestMode(boolean isTestMode) {
        getInstance().isTestMode = isTestMode;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////// Custom Parameters ///////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean needRestore = false;
    /**
     * Current value for each custom parameter: the setters write Long or Boolean, and
     * restoreCustomParameters(Map) may merge in any type.
     */
    private Map<String,Object> customParameters = new HashMap<String,Object>();
    /**
     * While this timer runs, further parameter changes schedule no additional profile update.
     */
    AFTimer customParameterTimer = new AFTimer();
    /**
     * Values set while no application context existed, overlaid on the stored map by
     * restoreCustomParameters(Context).
     */
    private Map<String,Object> changedCustomParameters = new HashMap<String,Object>();
    
    // key -> (yyMMdd date -> accumulated change of that day)
    private Map<String, HashMap<Integer, Long>> stickinessCustomParameters = new HashMap<String, HashMap<Integer, Long>>();

	////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////// Config from Server ////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private AFSessionPacket.SessionJson.Config config = null;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////// Static Methods ///////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public static void initializeCustomParameters(){
		// Replaces both in-memory maps with the user-scoped stored ones, and a missing stored map
		// leaves its map empty; unlike restoreCustomParameters(Context), it neither recomputes
		// needRestore nor replays queued changes.
		Context context = AFActivityManager.getInstance().getApplicationContext();
		
		// Custom Parameters
		getInstance().customParameters.clear();
		Map<String,Object> cParams = AFSharedPreference.getMapWithUser(context, CUSTOM_PARAM_KEY);
		
		if( cParams != null )
			getInstance().customParameters.putAll(cParams);
		
		// Stickiness Custom Parameters
		getInstance().stickinessCustomParameters.clear();
		Map<String, HashMap<Integer, Long>> scMap = AFSharedPreference.get2DepthMapWithUser(context, STICKINESS_CUSTOM_PARAM_KEY);
		if( scMap != null){
			getInstance().stickinessCustomParameters.putAll(scMap);
		}
	}



    public static boolean needRestore(){
		return getInstance().needRestore;
	}
	
	/**
	 * Memory is always updated, but the persisted flag only when a context exists;
	 * restoreCustomParameters(Context) reads that persisted flag.
	 */
	public static void setNeedRestore(boolean needRestore){
		getInstance().needRestore = needRestore;
		
		Context context = AFActivityManager.getInstance().getApplicationContext();
		if(context != null){
			AFSharedPreference.putBoolean( context, NEED_RESTORE_FLAG_KEY, needRestore);
		}
	}
	
	/**
	 * A missing or unparsable stored JSON leaves config null, so every getter below falls back to
	 * its default.
	 */
	public static void restoreConfig(Context context){
		try{
			String configStr = AFSharedPreference.getString(context, CONFIG_KEY);
		    if(configStr != null){
		    	Gson gson = new Gson();
		    	getInstance().config = gson.fromJson(configStr, AFSessionPacket.SessionJson.Config.class);
		    } else {
		    	getInstance().config = null;
		    }
		} catch (Exception e) {
			getInstance().config = null;
		}
	}
	
	/**
	 * Persists the JSON, then installs the config before pruning, because
	 * checkStickinessCustomParameters reads the key list from config; if anything in the block
	 * throws, config ends up null and the getters use defaults.
	 */
	public static synchronized void updateConfig(Context context, AFSessionPacket.SessionJson.Config config) {
		try{
			Gson gson = new Gson();
			String configStr = gson.toJson(config);
		    AFSharedPreference.putString(context, CONFIG_KEY, configStr);
		    getInstance().config = config;

		    checkStickinessCustomParameters();
		}catch(Exception e){
			getInstance().config = null;
		}
	}
	
	/**
	 * Priority is a positive AFRequestManager timeout, then a non-zero server value, then the
	 * default; e.g. with no override and a server value of 0 the result is 11000.
	 */
	public static long getConnectionTimeoutInterval(){
		if( AFRequestManager.getInstance().getTimeout() > 0 ) return AFRequestManager.getInstance().getTimeout();
		return (getInstance().config != null && getInstance().config.request_data.connection_timeout_milliseconds != 0 )?
				getInstance().config.request_data.connection_timeout_milliseconds : kDefaultConnectionTimeoutInterval;
	}
	
	/**
	 * Same priority as the connection timeout; with no override and no config the result is 10000.
	 */
	public static long getMessageTimeoutInterval(){
		if( AFRequestManager.getInstance().getTimeout() > 0 ) return AFRequestManager.getInstance().getTimeout();
		return (getInstance().config != null && getInstance().config.request_data.message_timeout_milliseconds != 0 )?
				getInstance().config.request_data.message_timeout_milliseconds : kDefaultMessageTimeoutInterval;
	}
	
	/**
	 * No AFRequestManager override applies here, only the server value or 5000.
	 */
	public static long getContentTimeoutInterval(){
		return (getInstance().config != null && getInstance().config.request_data.content_timeout_milliseconds != 0 )?
				getInstance().config.request_data.content_timeout_milliseconds : kDefaultContentTimeoutInterval;
	}
	
	/**
	 * Arms customParameterTimer, so it sets how long changes collect before one profile update;
	 * 10000 ms unless the server sends a non-zero value.
	 */
	public static long getCustomParamsTimerInterval(){
		return (getInstance().config != null && getInstance().config.request_data.custom_params_timer_milliseconds != 0 )?
				getInstance().config.request_data.custom_params_timer_milliseconds : kDefaultCustomParamsTimerInterval;
	}
	
	/**
	 * Each animation getter returns the server view_data value when a config is loaded and the
	 * value is non-zero, else its constant.
	 */
	public static long getDelayAnimationDuration(){
		return (getInstance().config != null && getInstance().config.view_data.delay_animation_duration_milliseconds != 0 )?
				getInstance().config.view_data.delay_animation_duration_milliseconds : kDefaultDelayAnimationDuration;
	}
	
	public static long getShowAnimationDuration(){
		return (getInstance().config != null && getInstance().config.view_data.show_animation_duration_milliseconds != 0 )?
				getInstance().config.view_data.show_animation_duration_milliseconds : kDefaultShowAnimationDuration;
	}
	
	public static long getCloseAnimationDuration(){
		return (getInstance().config != null && getInstance().config.view_data.close_animation_duration_milliseconds != 0 )?
				getInstance().config.view_data.close_animation_duration_milliseconds : kDefaultCloseAnimationDuration;
	}
	
	/**
	 * Null when there is no config or no list; setCustomParameterObject then tracks every numeric
	 * key, while checkStickinessCustomParameters skips pruning.
	 */
	public static List<String> getStickinessCustomParameters(){
		return (getInstance().config != null && getInstance().config.stickiness_custom_parameters != null)?
				getInstance().config.stickiness_custom_parameters : null;
	}
	
	public static void restoreCustomParameters(Context context){
		synchronized(AFConfig.class) {
			// needRestore becomes true when the user-scoped map was never saved or the persisted
			// restore flag is set.
			getInstance().needRestore = !AFSharedPreference.hasKeyWithUser(context, CUSTOM_PARAM_KEY)
					|| AFSharedPreference.getBoolean(context, NEED_RESTORE_FLAG_KEY);

            getInstance().customParameters.clear();
            getInstance().stickinessCustomParameters.clear();

        	// Storage is reloaded first and the queued changes are overlaid after it, so values
        	// set while no context existed win over stored ones.
        	getInstance().customParameters.putAll(AFSharedPreference.getMapWithUser(context, CUSTOM_PARAM_KEY));
        	getInstance().stickinessCustomParameters.putAll(AFSharedPreference.get2DepthMapWithUser(context, STICKINESS_CUSTOM_PARAM_KEY));
        	
        	if( getInstance().changedCustomParameters.size() > 0 ){
	        	Iterator<?> it = getInstance().changedCustomParameters.entrySet().iterator();
	    	    while( it.hasNext() ){
	    	        Map.Entry<String,Object> pairs = (Map.Entry<String,Object>)it.next();
	    	        getInstance().customParameters.put(pairs.getKey(), pairs.getValue());
                    AFLogger.d("recover - changedCustomParameters = " + pairs.getKey() + " : " + pairs.getValue());
                    it.remove();
	    	    }
	    	    getInstance().changedCustomParameters.clear();
        	}
        	// Writes the merged result, including replayed changes, back to storage.
        	saveCustomParameters(context);
		}
	}

	/**
	 * Merges without overwriting, e.g. local {a:1} with incoming {a:5, b:2} gives {a:1, b:2};
	 * unlike the setters it records no stickiness change, sends no AFGlobal notice and starts no
	 * timer.
	 */
	public static void restoreCustomParameters(Map<String, Object> hash) {

		if( hash == null || hash.size() == 0 ) {
            AFLogger.d("restoreCustomParameters : nothing to restore");
            return;
        }

		synchronized (AFConfig.class) {
			Iterator<Map.Entry<String,Object>> iter = hash.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String,Object> entry = iter.next();
				String key = entry.getKey();
				Object value = entry.getValue();

				if( getInstance().customParameters.get(key) == null ){
					// Take the server value only for keys not set locally.
					getInstance().customParameters.put(key, value);
					AFLogger.d("restoreCustomParameters from server : key = " + key + ", value = " + value);
				}
			}

			Context context = AFActivityManager.getInstance().getApplicationContext();
			if (context != null) {
				saveCustomParameters(context);
			}
		}
	}
	
	/**
	 * Always writes both maps together, so stickiness totals are persisted whenever values are
	 * saved.
	 */
	public static void saveCustomParameters(Context context){
		AFSharedPreference.putMapWithUser(context, CUSTOM_PARAM_KEY, getInstance().customParameters);
		AFSharedPreference.put2DepthMapWithUser(context, STICKINESS_CUSTOM_PARAM_KEY, getInstance().stickinessCustomParameters);
	}

	/**
	 * A missing or non-numeric old value counts as 0. E.g. a stored 4 plus an amount of 3 gives 7,
	 * and setCustomParameterObject then adds the delta 3 to today's stickiness total. An amount of
	 * 0 on an existing number leaves the value equal, so nothing is saved and no timer starts. The
	 * sum wraps on long overflow, as Java arithmetic does.
	 */
	public static synchronized void incrCustomParameter(String key, long amount){
		synchronized(AFConfig.class) {
			long oldValue = 0;
            Object oldObj = getInstance().customParameters.get(key);
			if(oldObj != null && (oldObj instanceof Long || oldObj instanceof Integer))
            {
                oldValue = ((Number) getInstance().customParameters.get(key)).longValue();
            }
            long newValue = oldValue+amount;

			setCustomParameterObject(key, newValue);
            if( isTestMode() )
                AFLogger.i_ex("incrCustomParameter(" + key + "," + amount + "), currentValue = " + newValue);
		}
	}

    /**
     * Integer keys become their decimal string, so key 7 and "7" share one entry.
     */
    public static synchronized void incrCustomParameter(int key, long amount){
        String k = Integer.toString(key);
        incrCustomParameter(k, amount);
    }

	public static void setCustomParameter(String key, long value){
		setCustomParameterObject(key, value);
        if( isTestMode() )
            AFLogger.i_ex("setCustomParameter(" + key + "," + value + ")");
	}

    public static synchronized void setCustomParameter(int key, long value){
        String k = Integer.toString(key);
        setCustomParameterObject(k, value);
        if( isTestMode() )
            AFLogger.i_ex("setCustomParameter(" + k + "," + value + ")");
    }

    /**
     * Boolean values are stored but never feed stickiness, since only Long and Integer values
     * produce a change amount.
     */
    public static void setCustomParameter(String key, boolean value) {
        setCustomParameterObject(key, value);
        if( isTestMode() )
            AFLogger.i_ex("setCustomParameter(" + key + "," + value + ")");
    }

    public static void setCustomParameter(int key, boolean value) {
        String k = Integer.toString(key);
        setCustomParameterObject(k, value);
        if( isTestMode() )
            AFLogger.i_ex("setCustomParameter(" + k + "," + value + ")");
    }


	/**
	 * Every setter and incrCustomParameter write through this method.
	 */
	public synchronized static void setCustomParameterObject(String key, Object value) {
		synchronized (AFConfig.class) {
			Object oldValue = null;

			// An equal existing value ends the call: no save, no stickiness entry, no AFGlobal
			// notice and no timer.
			if (getInstance().customParameters.get(key) != null) {
				oldValue = getInstance().customParameters.get(key);

				if (oldValue.equals(value))
					return;
			}


			getInstance().customParameters.put(key, value);
			// Only numeric writes feed stickiness; an absent or non-numeric previous value counts
			// as 0, so replacing true with 5 records +5, and replacing 8 with 5 records -3.
			if ( value instanceof Long || value instanceof Integer )
            {
                if (oldValue == null || (!(oldValue instanceof Long) && !(oldValue instanceof Integer))) {
					oldValue = 0L;
				}
				long changedValue = ((Number) value).longValue() - ((Number) oldValue).longValue();

				// check stickiness values.
				List<String> stickinessCustomParameters = AFConfig.getStickinessCustomParameters();
				// With no server key list every numeric key is tracked; with a list, only the
				// listed keys are.
				if (stickinessCustomParameters == null) {
					putStickinessCustomParameter(key, changedValue);
				} else {
					if (stickinessCustomParameters.contains(key)) {
						putStickinessCustomParameter(key, changedValue);
					}
				}
			}
			// The value is already in memory either way; without a context it is also queued so
			// restoreCustomParameters(Context) can reapply it over storage.
			Context context = AFActivityManager.getInstance().getApplicationContext();
			if (context != null) {
				saveCustomParameters(context);
			} else {
				getInstance().changedCustomParameters.put(key, value);
			}

			AFGlobal.onLogicValueChanged();

			// The first change after the timer stops arms it; later changes inside the interval
			// are only logged, so one profile update covers them all.
			if (!getInstance().customParameterTimer.isRunning()) {
				AFLogger.d("customParameterTimer is starting :: " + AFUserProfile.getInstance().getDeviceMarketAppId());

				getInstance().customParameterTimer.start(getCustomParamsTimerInterval(), new TimerTask() {
					@Override
					public void run() {

						// With no current activity the timer stops without sending an update, and
						// the next change re-arms it.
						Activity activity = AFActivityManager.getInstance().getActivity();
						if (activity == null) {

							getInstance().customParameterTimer.stop();
						} else {
							// The request runs on the UI thread, and the timer is stopped first so
							// that any change after this point arms a new one.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AFLogger.d("customParameterTimer is done :: " + AFUserProfile.getInstance().getDeviceMarketAppId());
									getInstance().customParameterTimer.stop();
									AFRequestManager.getInstance().requesUpdateProfile();
								}
							});
						}
					}
				});

			} else {
				AFLogger.d("customParameterTimer is ignored :: " + AFUserProfile.getInstance().getDeviceMarketAppId());
			}
		}

	}

	/**
	 * Adds the change to today's bucket, keyed by the yyMMdd date parsed as an integer; e.g.
	 * changes of +3 and -1 on one day leave that day at 2. It does not save, so callers persist.
	 */
	public synchronized static void putStickinessCustomParameter(String key, long changedValue) {
		AFLogger.d("putStickinessCustomParameter: key = " + key + ", changedValue = " + changedValue);

		SimpleDateFormat df = new SimpleDateFormat("yyMMdd", new Locale("en_US"));
		Date today = new Date();
		Integer todayKey = Integer.parseInt(df.format(today));

		HashMap<Integer, Long> dailyMap = getInstance().stickinessCustomParameters.get(key);
		// A key with no map yet gets a new one, which is stored back below.
		if (dailyMap == null) {
			dailyMap = new HashMap<Integer, Long>();
		}

		long oldValue = 0;
		if (dailyMap.containsKey(todayKey)) {
			oldValue = dailyMap.get(todayKey);
		}
		
		long currentValue = oldValue + changedValue;
		dailyMap.put(todayKey, currentValue);
		getInstance().stickinessCustomParameters.put(key, dailyMap);
	}
	
	/**
	 * Keys missing from the server list are dropped entirely, and listed keys lose every date
	 * bucket except today's, so only current-day totals survive; nothing happens when no list is
	 * configured.
	 */
	public static void checkStickinessCustomParameters(){
		
		synchronized(AFConfig.class) {
			
			List<String> stickinessCustomParameters = getStickinessCustomParameters();
			if( stickinessCustomParameters != null ){
				
				AFLogger.d("stickinessCustomParameters = " + stickinessCustomParameters +
                        ", size = " +stickinessCustomParameters.size());

                boolean isChanged = false;
				// Today's key is computed once, so every entry is compared against the same date.
				SimpleDateFormat df = new SimpleDateFormat("yyMMdd", new Locale("en_US"));
		        Date today = new Date();
		        Integer todayKey = Integer.parseInt(df.format(today));
				
				AFLogger.d("checkStickinessCustomParameter Start : todayKey = " + todayKey +
                        ", size = " + getInstance().stickinessCustomParameters.entrySet().size());
		        
				Iterator<Map.Entry<String, HashMap<Integer,Long>>> iter = getInstance().stickinessCustomParameters.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, HashMap<Integer,Long>> entry = iter.next();
					String key = entry.getKey();
					
					if( stickinessCustomParameters.contains( key ) == false ){
						AFLogger.d("Remove key = " + key);
						iter.remove();
                        isChanged = true;

                    } else {
						HashMap<Integer,Long> dailyMap = getInstance().stickinessCustomParameters.get(key);
						if( dailyMap != null ) {

                            Iterator<Map.Entry<Integer, Long>> dailyIter = dailyMap.entrySet().iterator();
                            while (dailyIter.hasNext()) {
                                Map.Entry<Integer, Long> dailyEntry = dailyIter.next();
                                Integer dateKey = dailyEntry.getKey();

                                if (dateKey.equals(todayKey) == false) {
                                    AFLogger.d("Remove daily vlaue : key = " + key + " dateKey = " + dateKey);
                                    dailyIter.remove();
                                    isChanged = true;
                                }
                            }
                        }
					}
				}

                // Persists only when something was removed and a context exists.
                if(isChanged){
                    Context context = AFActivityManager.getInstance().getApplicationContext();
                    if (context != null) {
                        saveCustomParameters(context);
                    }
                }
				AFLogger.d("checkStickinessCustomParameter Done : todayKey = " + todayKey + ", size = " + getInstance().stickinessCustomParameters.entrySet().size());
			}else{
				AFLogger.d("checkStickinessCustomParameters skipped");
			}
		}
	}
	
	static public long getCustomParameter(String key){
		return getLongCustomParameter(key);
	}
	
	/**
	 * Returns 0 for a missing key and for non-numeric values such as a stored Boolean, so 0 cannot
	 * tell absent from zero; hasCustomParameter can.
	 */
	static public long getLongCustomParameter(String key){
		return getInstance().customParameters.get(key) != null
				&& ( getInstance().customParameters.get(key) instanceof Long
                ||   getInstance().customParameters.get(key) instanceof Integer)?
				((Number)getInstance().customParameters.get(key)).longValue() : 0;
	}

    static public long getCustomParameter(int key) {
        String k = Integer.toString(key);
        return getCustomParameter(k);
    }

    /**
     * False for missing keys and for non-Boolean values, e.g. a stored 1L reads as false.
     */
    static public boolean getBooleanCustomParameter(String key) {
        return getInstance().customParameters.get(key) != null
                && getInstance().customParameters.get(key) instanceof Boolean?
                ((Boolean)getInstance().customParameters.get(key)).booleanValue() : false;
    }

    static public boolean getBooleanCustomParameter(int key) {
        String k = Integer.toString(key);
        return getBooleanCustomParameter(k);
    }

    /**
     * True for any non-null value, whatever its type.
     */
    static public boolean hasCustomParameter(String key) {
        return getInstance().customParameters.get(key) != null;
    }

    static public boolean hasCustomParameter(int key) {
        String k = Integer.toString(key);
        return hasCustomParameter(k);
    }


	/**
	 * Returns the field itself, so edits made through it bypass stickiness tracking, the AFGlobal
	 * notice and saving.
	 */
	static public Map<String,Object> getCustomParameterMap(){
		return getInstance().customParameters;
	}
	
	static public Map<String, HashMap<Integer, Long>> getStickinessCustomParameterMap(){
		return getInstance().stickinessCustomParameters;
	}

	/**
	 * Clears values and queued changes but not the stickiness map, which the save writes back
	 * unchanged; AFGlobal is notified even when the context is null.
	 */
	static public void resetCustomParameters(Context context){
		synchronized (AFConfig.class) {
			getInstance().customParameters.clear();
			getInstance().changedCustomParameters.clear();
		}

		if(context != null){
            saveCustomParameters(context);
        }

		AFGlobal.onLogicValueChanged();
	}
	
	/**
	 * Drops a pending profile update; the next parameter change re-arms the timer.
	 */
	static public void stopCustomParameterTimer(){
		AFLogger.d("customParameterTimer is stopped :: " + AFUserProfile.getInstance().getDeviceMarketAppId());
		getInstance().customParameterTimer.stop();
	}


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////// In-app Purchase Count /////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private int inAppPurchaseCount = 0;
    /**
     * Set when the count changed while no context existed, so that restore keeps the in-memory
     * count instead of loading the stored one.
     */
    private boolean changedInAppPurchaseCountFlag = false;

    /**
     * With a pending change the in-memory count is written to storage and wins; otherwise the
     * stored count replaces memory.
     */
    public static void restoreInAppPurchaseCount(Context context){
        synchronized(AFConfig.class) {

            if(getInstance().changedInAppPurchaseCountFlag){
                AFLogger.d("recover - changedInAppPurchaseCountFlag = " + getInstance().inAppPurchaseCount);
                saveInAppPurchaseCount(context);
                getInstance().changedInAppPurchaseCountFlag = false;
            } else {
                getInstance().inAppPurchaseCount = AFSharedPreference.getInt(context, PURCHASE_COUNT_KEY);
            }
        }
    }

    public static void saveInAppPurchaseCount(Context context){
        AFSharedPreference.putInt( context, PURCHASE_COUNT_KEY, getInstance().inAppPurchaseCount );
    }

	/**
	 * Otherwise the count is saved when a context exists, or flagged so restoreInAppPurchaseCount
	 * writes it later.
	 */
	public synchronized static void setInAppPurchaseCount(int inAppPurchaseCount){

		int oldCount = getInAppPurchaseCount();
		if( oldCount == inAppPurchaseCount ){ // same value. no need to calculate anything.
			return;
		}

        getInstance().inAppPurchaseCount = inAppPurchaseCount;
        Context context = AFActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            saveInAppPurchaseCount(context);
        } else {
            getInstance().changedInAppPurchaseCountFlag = true;
        }

        // Update all logics.
        AFGlobal.onLogicValueChanged();
	}
	
	public static int getInAppPurchaseCount(){
		return getInstance().inAppPurchaseCount;
	}

    public static void resetInAppPurchaseCount(Context context){
        getInstance().inAppPurchaseCount = 0;
        // Clearing the flag makes a later restore load the stored value, which is 0 only if a
        // context was passed here.
        getInstance().changedInAppPurchaseCountFlag = false;

        if(context != null){
            saveInAppPurchaseCount(context);
        }

        AFGlobal.onLogicValueChanged();
    }



    @Deprecated
    private boolean isInAppPurchasedUser = false;

    @Deprecated
    public static void setIsInAppPurchasedUser(boolean isIt) {
    	getInstance().isInAppPurchasedUser = isIt;
    }

    @Deprecated
    public static boolean isInAppPurchasedUser() {
    	return getInstance().isInAppPurchasedUser;
    }

}
