/*
 * Bridges the Android activity lifecycle to the Unity player and a set of native plugins. onCreate
 * quits any existing player before the base class starts, then initializes shared helpers, passes
 * the launch intent to the chat and widget helpers, starts a landscape-flip listener, records how
 * this build is being run, and fills the widget provider list. HandleBuildRunType runs after
 * UserDefaults.init, which it reads and writes through. Resume and pause forward to the chat,
 * purchase and notification plugins, and pause also refreshes home-screen widgets. New intents,
 * activity results and permission results are passed on to the plugins that handle them.
 */
package com.alvolor.unity;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;

import com.google.firebase.messaging.MessageForwardingService;
import com.alvolor.appwidgets.StackyWidgetProvider;
import com.alvolor.appwidgets.WidgetClock;
import com.alvolor.appwidgets.WidgetDate;
import com.alvolor.appwidgets.WidgetEventNotification;
import com.alvolor.appwidgets.WidgetStacky;
import com.alvolor.stackybirdandroid.BuildConfig;
import com.alvolor.unityplugins.helpchatter.HelpchatterPlugin;
import com.alvolor.unityplugins.iap.IapPlugin;
import com.alvolor.unityplugins.notification.NotificationManager;
import com.alvolor.unityplugins.screenrecording.ScreenRecordingUnityInterface;
import com.alvolor.unityplugins.security.AndroidIdentity;
import com.alvolor.unityplugins.utils.AppSetIdHelper;
import com.alvolor.unityplugins.utils.ShareUtils;
import com.alvolor.unityplugins.utils.SharedSaveFileHelper;
import com.alvolor.unityplugins.utils.UserDefaults;
import com.alvolor.unityplugins.utils.WidgetIntentHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class CustomUnityPlayerActivity extends UnityPlayerActivity
{
    private static final String TAG = "CustomUnityPlayerActivity";
    /**
     * Static, so it is shared by every instance in the process: only the first pause in the
     * process skips the widget refresh, not the first pause of each new activity.
     */
    private static boolean firstAttemptToUpdateWidgets = true;
    /**
     * Created in onCreate and disabled in onDestroy.
     */
    OrientationEventListener mOrientationEventListener;

    //Widgets
    private ArrayList<StackyWidgetProvider> stackyWidgetProviders = new ArrayList();

    /**
     * Starts true and flips only inside the narrow windows around 90 and 270 degrees checked in
     * onOrientationChanged.
     */
    boolean onLandscapeLeft = true;

    /**
     * UserDefaults key holding the version code seen on the previous run.
     */
    private static final String VERSION_CODE_KEY = "version_code_key";
    /**
     * Sentinel returned when no version code has ever been stored, which marks a fresh install.
     */
    private static final int VERSION_CODE_DOESNT_EXIST = -1;



    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // The chat plugin and widget helper see the new intent before it is copied for Firebase
        // messaging.
        HelpchatterPlugin.onNewIntent(this, intent );

        WidgetIntentHelper.handleNewIntent(intent);

        // The copy keeps the original extras and data but uses the forwarding service's
        // remote-intent action.
        Intent messageServiceIntent = new Intent(this, MessageForwardingService.class);
        messageServiceIntent.setAction(MessageForwardingService.ACTION_REMOTE_INTENT);
        messageServiceIntent.putExtras(intent);
        messageServiceIntent.setData(intent.getData());

        MessageForwardingService.enqueueWork(this, messageServiceIntent);

        // A failing startService is logged rather than rethrown, so the activity keeps running
        // after enqueueWork.
        try {
            this.startService(messageServiceIntent);
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException.", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult( requestCode, resultCode, data );
        // Both plugins receive every result after the base class has handled it.
        ShareUtils.onActivityResult(requestCode, resultCode, data );
        ScreenRecordingUnityInterface.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        //if unitys native super.onCreate() is called without destroying the player first, it may cause many glitches/errors/crahses
        if (mUnityPlayer != null)
        {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate( savedInstanceState );

        // These helpers are set up before any intent is handled and before HandleBuildRunType
        // reads stored preferences.
        AppSetIdHelper.init( this );
        UserDefaults.init( this.getApplication(), "AlvolorPreferences" );
        AndroidIdentity.setContext( this.getApplication() );

        Intent intent = getIntent();

        HelpchatterPlugin.onCreate( this, intent );

        // Handling the launch intent here as well as in onNewIntent covers both a fresh start and
        // a reused activity.
        WidgetIntentHelper.handleNewIntent(intent);

        //Listener to detect when the device is rotated 180 degrees, to rotate the splash screen also
        mOrientationEventListener = new OrientationEventListener(getApplicationContext())
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                boolean wasLandscapeLeft = onLandscapeLeft;

                // Readings from 266 to 274 mean landscape right and 86 to 94 mean landscape left;
                // any other angle, including the unknown value of -1 when the device lies flat,
                // leaves the state unchanged.
                if (orientation > 265 && orientation < 275)
                {
                    onLandscapeLeft = false;
                }
                else if (orientation > 85 && orientation < 95)
                {
                    onLandscapeLeft = true;
                }

                if (wasLandscapeLeft != onLandscapeLeft) //status changed (detected a 180 degrees rotation)
                {
                    // Only a change sends a message: readings 88, 92 and 150 send nothing, then
                    // 268 sends "268" once.
                    UnityPlayer.UnitySendMessage("OrientationManager", "OnOrientationChanged", Integer.toString(orientation));
                }
            }
        };

        // On devices without orientation sensing the listener stays off, onLandscapeLeft stays
        // true and Unity is never notified.
        if (mOrientationEventListener.canDetectOrientation())
            mOrientationEventListener.enable();

        HandleBuildRunType();

        InitializeAppWidgetClasses();
    }

    /**
     * Only three cases log. A stored value above the current one matches no branch and logs
     * nothing. The current version code is then stored for the next run.
     */
    private void HandleBuildRunType()
    {
        int currentVersionCode = BuildConfig.VERSION_CODE;
        // For example, stored 41 with current 42 is an upgrade, stored 42 a normal run, and a
        // missing key yields -1, a fresh install.
        int storedVersionCode = UserDefaults.getInt( VERSION_CODE_KEY, VERSION_CODE_DOESNT_EXIST );

        if ( currentVersionCode == storedVersionCode )
        {
            HandleBuildNormalRun();
        }
        else if ( storedVersionCode == VERSION_CODE_DOESNT_EXIST )
        {
            HandleBuildFreshInstallRun();
        }
        else if ( currentVersionCode > storedVersionCode )
        {
            HandleBuildUpgradedInstallRun();
        }

        // Written on every run, so a downgrade also replaces the stored value.
        UserDefaults.setInt( VERSION_CODE_KEY, currentVersionCode );
    }

    private void HandleBuildNormalRun()
    {
        Log.d(TAG, "Handling Normal Build Run");
    }

    private void HandleBuildFreshInstallRun()
    {
        Log.d(TAG, "Handling Fresh Install Build Run");
    }

    private void HandleBuildUpgradedInstallRun()
    {
        Log.d(TAG, "Handling Upgraded Build Run");
    }

    private void InitializeAppWidgetClasses()
    {
        // Filled once per activity instance in onCreate; updateStackyWidgets walks this list.
        stackyWidgetProviders.add(new WidgetClock());
        stackyWidgetProviders.add(new WidgetDate());
        stackyWidgetProviders.add(new WidgetEventNotification());
        stackyWidgetProviders.add(new WidgetStacky());
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // Permission results reach the screen-recording plugin only after the base class.
        ScreenRecordingUnityInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // onNewIntent here does not call setIntent, so getIntent() still returns the intent the
        // activity was created with.
        HelpchatterPlugin.onResume( getIntent() );

        IapPlugin.checkConsumeProduct();

        NotificationManager.OnApplicationResume();
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        HelpchatterPlugin.onPause();

        NotificationManager.OnApplicationPause();

        // Runs on every pause after the first one in the process.
        updateStackyWidgets();
    }

    //The first call is skipped; later calls refresh every widget
    private void updateStackyWidgets()
    {
        if (firstAttemptToUpdateWidgets)
        {
            firstAttemptToUpdateWidgets = false;
            return;
        }

        // Raised before any provider updates.
        SharedSaveFileHelper.ShouldLoadSharedSaveFile = true;

        Application currentApplication = getApplication();

        for (StackyWidgetProvider stackyWidgetProvider : stackyWidgetProviders)
        {
            stackyWidgetProvider.updateFromActivity(this, currentApplication);
        }

        // Cleared only after the loop, so the saved widget extra is still in place while each
        // provider updates.
        WidgetIntentHelper.clearLastSavedWidgetExtra();
    }

    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
        // Stops the sensor callbacks started in onCreate so they do not outlive the activity.
        mOrientationEventListener.disable();
        ScreenRecordingUnityInterface.onDestroy();
    }
}
