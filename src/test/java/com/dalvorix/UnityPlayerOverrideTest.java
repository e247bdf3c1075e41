package com.dalvorix;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the app's launcher activity as Android does, with an intent that carries data; the log shows both. */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerOverrideTest {

    @Test
    public void launchLogsTheIntentsActionAndData() {
        // Sending Robolectric's log to standard output lets a failing run show everything the
        // activity logged.
        ShadowLog.stream = System.out;
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.garvetro.crashers");
        intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("start.data", "crashers://open/level/3")));
        Robolectric.buildActivity(UnityPlayerOverride.class, intent).setup();

        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HTADM")) {
            lines.add(item.msg);
        }
        // The whole list is the failure message, so a mismatch prints every line logged under the
        // tag.
        assertTrue(lines.toString(), lines.contains("Intent Action: android.intent.action.VIEW"));
        // getDataString returns the parsed URI, so the expected line matches whichever link
        // start.data supplied.
        assertTrue(lines.toString(), lines.contains("Intent Data: " + intent.getDataString()));
    }
}
