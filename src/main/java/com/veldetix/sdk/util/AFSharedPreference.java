/*
 * Stores and reads SDK settings in one private SharedPreferences file named by DOCUMENT_KEY. Each
 * typed getter and putter takes the class-wide lock, catches exceptions and logs them through
 * AFLogger.d. The ...WithUser variants first pass the key through AFUserProfile.getUserKey, then
 * call the plain method. Maps are not stored natively: putMap and put2DepthMap turn them into JSON
 * with Gson and save the text through putString. getMap and get2DepthMap read that string back and
 * parse it.
 */
package com.veldetix.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.veldetix.ads.AFUserProfile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AFSharedPreference {
    public static final String DOCUMENT_KEY = "fresca_document";

    /**
     * The preferences are fetched by name on every call, so any Context of the app reaches the
     * same file.
     */
    private static SharedPreferences getSharedPreferences(final Context context) {
        return context.getSharedPreferences(DOCUMENT_KEY, Context.MODE_PRIVATE);
    }

    public static boolean hasKeyWithUser(Context context, String key) {
        return hasKey(context, AFUserProfile.getInstance().getUserKey(key));
    }

    public static boolean hasKey(final Context context, final String key) {
        return getSharedPreferences(context).contains(key);
    }

    public static String getStringWithUser(Context context, String key) {
        return getString(context, AFUserProfile.getInstance().getUserKey(key));
    }

    public static String getString(final Context context, final String key) {
        return getString(context, key, null);
    }

    public static String getString(final Context context, final String key, final String def) {
        String val = null;
        try {
            // Locking on the class object serializes all reads and writes made through these
            // methods within the process.
            synchronized (AFSharedPreference.class) {
                val = getSharedPreferences(context).getString(key, def);
            }
        } catch (Exception ex) {
            // After an exception null is returned, not def, so callers that pass a default must
            // still handle null.
            val = null;
            AFLogger.d("getString() Error: " + ex.toString());
        }
        return (val);
    }

    public static boolean putStringWithUser(Context context, String key, String val) {
        return putString(context, AFUserProfile.getInstance().getUserKey(key), val);
    }

    public static boolean putString(final Context context, final String key, final String val) {
        boolean ret = false;
        try {
            synchronized (AFSharedPreference.class) {
                // commit() writes synchronously and returns false if storage fails, and that value
                // is passed back to the caller.
                ret = getSharedPreferences(context).edit().putString(key, val).commit();
            }
        } catch (Exception ex) {
            ret = false;
            AFLogger.d("putString() Error: " + ex.toString());
        }
        // The key is logged here whether or not the write succeeded.
        AFLogger.d("putString(): " + key);


        return (ret);
    }


    /**
     * The third argument, named val, is the default value and is passed to getInt as def.
     */
    public static int getIntWithUser(Context context, String key, int val) {
        return getInt(context, AFUserProfile.getInstance().getUserKey(key), val);
    }

    public static int getInt(final Context context, final String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(final Context context, final String key, final int def) {
        int val = 0;

        try {
            synchronized (AFSharedPreference.class) {
                val = getSharedPreferences(context).getInt(key, def);
                AFLogger.d("getInt key = " + key + ", values = " + val);
            }
        } catch (Exception ex) {
            // Unlike getString, a failed read here falls back to the caller's default.
            val = def;
            AFLogger.d("getInt() Error: " + ex.toString());
        }
        return (val);

    }

    public static boolean putIntWithUser(Context context, String key, int val) {
        return putInt(context, AFUserProfile.getInstance().getUserKey(key), val);
    }

    public static boolean putInt(final Context context, final String key, final int val) {
        boolean ret = false;
        try {
            synchronized (AFSharedPreference.class) {
                AFLogger.d("putInt key = " + key + ", values = " + val);
                ret = getSharedPreferences(context).edit().putInt(key, val).commit();
            }
        } catch (Exception ex) {
            ret = false;
            AFLogger.d("putInt() Error: " + ex.toString());
        }
        return ret;
    }

    public static boolean getBooleanWithUser(Context context, String key) {
        return getBoolean(context, AFUserProfile.getInstance().getUserKey(key));
    }

    public static boolean getBoolean(final Context context, final String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(final Context context, final String key, final boolean def) {
        boolean val = false;
        try {
            synchronized (AFSharedPreference.class) {
                val = getSharedPreferences(context).getBoolean(key, def);
                AFLogger.d("getBoolean key = " + key + ", values = " + val);
            }
        } catch (Exception ex) {
            val = def;
            AFLogger.d(ex.toString());
        }
        return (val);

    }

    public static boolean putBooleanWithUser(Context context, String key, boolean val) {
        return putBoolean(context, AFUserProfile.getInstance().getUserKey(key), val);
    }

    public static boolean putBoolean(final Context context, final String key, final boolean val) {
        boolean ret = false;
        try {
            synchronized (AFSharedPreference.class) {
                AFLogger.d("putBoolean key = " + key + ", values = " + val);
                ret = getSharedPreferences(context).edit().putBoolean(key, val).commit();
            }
        } catch (Exception ex) {
            ret = false;
            AFLogger.d("putBoolean() Error: " + ex.toString());
        }
        return ret;
    }

    /* Save Map to SharedPreference*/
    public static boolean putMapWithUser(Context context, String key, Map<String, Object> inputMap) {
        return putMap(context, AFUserProfile.getInstance().getUserKey(key), inputMap);
    }

    public static boolean putMap(final Context context, final String key, Map<String, Object> inputMap) {
        String val = null;
        try {
            // If serialization throws, the text "{}" is stored instead, so a later getMap returns
            // an empty map rather than failing.
            val = new Gson().toJson(inputMap);
            AFLogger.d("putMap key = " + key + ", values = " + val);
        } catch (Exception ex) {
            val = "{}";
        }
        return putString(context, key, val);
    }

    /* Save 2 Depth Map to SharedPreference */
    public static boolean put2DepthMapWithUser(Context context, String key, Map<String, HashMap<Integer, Long>> inputMap) {
        return put2DepthMap(context, AFUserProfile.getInstance().getUserKey(key), inputMap);
    }

    public static boolean put2DepthMap(final Context context, final String key, Map<String, HashMap<Integer, Long>> inputMap) {
        String val = null;
        try {
            // The inner maps' Integer keys become JSON object keys written as strings, e.g.
            // {"a":{1:5}} is saved as {"a":{"1":5}}. get2DepthMap converts them back.
            val = new Gson().toJson(inputMap);
            AFLogger.d("put2DepthMap key = " + key + ", values = " + val);
        } catch (Exception ex) {
            val = "{}";
        }
        return putString(context, key, val);
    }

    /* Get Map from SharedPreference */
    public static Map<String, Object> getMapWithUser(Context context, String key) {
        return getMap(context, AFUserProfile.getInstance().getUserKey(key));
    }

    @SuppressLint("UseSparseArrays")
    public static Map<String, Object> getMap(Context context, String key) {
        Map<String, Object> outputMap = new HashMap<String, Object>();
        String valueString = "";

        // The lock is taken here and again inside getString. Java monitors are reentrant, so the
        // thread does not block itself.
        synchronized (AFSharedPreference.class) {
            try {
                // A missing key yields "{}", which parses to an empty map.
                valueString = AFSharedPreference.getString(context, key, "{}");
                AFLogger.d("getMap key = " + key + ", values = " + valueString);

                Type typeOfMap = new TypeToken<Map<String, Object>>() {
                }.getType();
                // With Object as the value type, Gson reads every JSON number as a Double, so the
                // loop below rounds them back to Long. A stored 3 comes back as 3.0 and becomes
                // 3L, and 2.5 would become 3L.
                outputMap = new Gson().fromJson(valueString, typeOfMap);
                Iterator<?> iterator = outputMap.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, Object> pairs = (Map.Entry<String, Object>) iterator.next();
                    Object value = pairs.getValue();
                    if (value instanceof Double) {
                        Long longValue = Math.round(((Double) value).doubleValue());
                        outputMap.put(pairs.getKey(), longValue);
                    }
                    if (value instanceof Float) {
                        Float floatValue = (Float) value;
                        Long longValue = (long) Math.round(floatValue);
                        outputMap.put(pairs.getKey(), longValue);
                    }
                }
            } catch (Exception ex) {
                // If parsing throws before outputMap is reassigned, the empty HashMap created
                // above is what gets returned.
                AFLogger.d("getMap() Error: " + ex.toString());
            }
            return outputMap;
        }
    }

    /* Get 2 Depth Map from SharedPreference */
    public static Map<String, HashMap<Integer, Long>> get2DepthMapWithUser(Context context, String key) {
        return get2DepthMap(context, AFUserProfile.getInstance().getUserKey(key));
    }

    @SuppressLint("UseSparseArrays")
    public static Map<String, HashMap<Integer, Long>> get2DepthMap(Context context, String key) {
        Map<String, HashMap<Integer, Long>> outputMap = new HashMap<String, HashMap<Integer, Long>>();
        String valueString = "";

        synchronized (AFSharedPreference.class) {
            try {
                valueString = AFSharedPreference.getString(context, key, "{}");
                AFLogger.d("get2DepthMap key = " + key + ", values = " + valueString);

                // The TypeToken carries the full generic type, so Gson builds Integer keys and
                // Long values rather than strings and Doubles.
                Type typeOfMap = new TypeToken<Map<String, HashMap<Integer, Long>>>() {
                }.getType();
                outputMap = new Gson().fromJson(valueString, typeOfMap);
            } catch (Exception ex) {
                AFLogger.d("get2DepthMap() Error: " + ex.toString());
            }
        }
        return outputMap;
    }

}
