/*
 * Logs the launching intent's action and data string under the HTADM tag when the activity is
 * created and again on every resume, after Unity's own handling runs.
 */
package com.dalvorix;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class UnityPlayerOverride extends UnityPlayerActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Log.d( "HTADM" , "onCreate called!" );
        Intent intent = getIntent();
        Log.d( "HTADM" , "Intent Action: " + intent.getAction() );
        Log.d( "HTADM" , "Intent Data: " + intent.getDataString() );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d( "HTADM" , "onCreate called!" );
        // getIntent returns the starting intent unless setIntent replaced it, so resumes usually
        // repeat the creation values.
        Intent intent = getIntent();
        Log.d( "HTADM" , "Intent Action: " + intent.getAction() );
        Log.d( "HTADM" , "Intent Data: " + intent.getDataString() );
    }

}
