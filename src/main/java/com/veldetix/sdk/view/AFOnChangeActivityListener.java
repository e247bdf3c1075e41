package com.veldetix.sdk.view;

import android.app.Activity;

/** Activityが変わったことを通知するためのリスナ。 */
interface AFOnChangeActivityListener {

    /**
     * Activityが変わったときにコールされる。
     *
     * @param oldActivity 変わる前のActivity
     * @param activity 変わった後のActivity
     */
    public void onChangeActivity(Activity oldActivity, Activity activity);

}
