/*
 * Writes SDK log messages to Android's Log under the fixed tag "Nudge". The v/d/i/w/e methods and
 * logCurrentLocation print only while the private debug flag is true, and that flag starts false.
 * The _ex variants log at error, warning or info level even when the flag is false. Each Object
 * overload puts the caller's simple class name in brackets before the message, then hands it to
 * the matching String overload.
 */
package com.veldetix.sdk.util;

import android.util.Log;

public class AFLogger {
    public static final String TAG = "Nudge";
    private static boolean debug = false;

    public static void logCurrentLocation() {
        logCurrentLocation("AdLogger");
    }

    public static void logCurrentLocation(String debugLogTag) {
        if(debug) {
            // A new Throwable captures the current stack. Frame 0 is this method itself, so with
            // the no-argument overload frame 1 is that overload and the real caller shows up from
            // frame 2.
            StackTraceElement[] stack = new Throwable().getStackTrace();
            int n = stack.length;

            // At most 15 frames are printed, and Math.min keeps the loop inside stacks shorter
            // than that.
            for(int i = 0; i < Math.min(15, n); ++i) {
                StackTraceElement e = stack[i];
                Log.d(debugLogTag, e.getClassName() + "." + e.getMethodName() + "(at:" + e.getLineNumber() + ")");
            }
        }

    }

    public static void v(String msg) {
        if (debug) {
            Log.v(TAG, msg);
        }
    }

    public static void v(Object object, String msg) {
    	// A null object gives the text "[null]" through string concatenation, and an anonymous
    	// class gives "[]" because its simple name is empty.
    	String classname = null;
    	if (object != null) {
    		classname = object.getClass().getSimpleName();
    	}
        v("["+classname+"]"+msg);
    }

    public static void d(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void d(Object object, String msg) {
        String classname = null;
        if (object != null) {
            classname = object.getClass().getSimpleName();
        }
        d("["+classname+"]"+msg);
    }

    public static void i(String msg) {
        if (debug) {
            Log.i(TAG, msg);
        }
    }

    public static void i(Object object, String msg) {
        String classname = null;
        if (object != null) {
            classname = object.getClass().getSimpleName();
        }
        i("["+classname+"]"+msg);
    }

    public static void w(String msg) {
        if (debug) {
            Log.w(TAG, msg);
        }
    }

    public static void w(Object object, String msg) {
        String classname = null;
        if (object != null) {
            classname = object.getClass().getSimpleName();
        }
        w("["+classname+"]"+msg);
    }

    public static void e(String msg) {
        if (debug) {
            Log.e(TAG, msg);
        }
    }

    public static void e(Object object, String msg) {
        String classname = null;
        if (object != null) {
            classname = object.getClass().getSimpleName();
        }
        e("["+classname+"]"+msg);
    }
    
    /**
     * Unlike e(), this writes to the log even when debug is false.
     */
    public static void e_ex(String msg) {
        Log.e(TAG, msg);    	
    }
    
    public static void w_ex(String msg) {
        Log.w(TAG, msg);    	
    }    
    
    public static void i_ex(String msg) {
        Log.i(TAG, msg);    	
    }        
    

}
