/*
 * Wraps the Localytics SDK in static methods for a Unity host. One of the two integration methods
 * must run first. It stores the application context, applies the upload-paused flag, installs a
 * first-session listener and sets the initialized flag that most other methods check before
 * forwarding. Activity resume, pause and new-intent events are forwarded only while the plugin is
 * initialized and uploading is not paused. Events arrive either as a map or as a JSON string, and
 * the string is first normalized into the same map shape with the keys Name, Attributes and
 * CustomerValueIncrease.
 */
package com.alvolor.unityplugins.analytics.localytics;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.alvolor.unityplugins.security.AndroidIdentity;
import com.localytics.android.AnalyticsListenerAdapter;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.localytics.android.PushTrackingActivity;

import java.util.HashMap;
import java.util.Map;

public class LocalyticsPlugin 
{
	/**
	 * Set at the end of either integration method and never cleared; most forwarding methods
	 * return early while it is false.
	 */
	private static boolean mIsInitilized;
	/**
	 * Mirrors the last value passed to Localytics.pauseDataUploading; while it is true, activity
	 * lifecycle forwarding is skipped.
	 */
	private static boolean mUploadingPaused;
	
	/**
	 * Set only by integrate, so after autoIntegrate alone the unpause path in pauseDataUploading
	 * stops before it sets the customer id or opens a session.
	 */
	private static Application APPLICATION;
	/**
	 * Set by both integration methods; the push helpers that reintegrate or build intents check
	 * only this field, not the initialized flag.
	 */
	private static Context CONTEXT;
	private static LocalyticsActivityLifecycleCallbacks mLifecycleCallbacks;
	
	/**
	 * Request code that redirectLogsToDisk passes to requestPermissions; the host activity's
	 * permission-result callback receives it.
	 */
	public static final int WRITING_EXTERNAL_STORAGE_REQUEST = 957;
	
	/** 
	 *	Use these function when building with autointegrate
	 *	Sets the identifier from AndroidIdentity as the customerID value to be included for events sent to Localytics.
	 *
	 *	Note that it calls into autoIntegrate(Application, boolean) with isDebuggable to determine uploading.
	 */
	public static void autoIntegrate(Application application)
	{
		autoIntegrate(application, isDebuggable(application));
	}
	
	private static void autoIntegrate(final Application application, boolean dryRun)
	{
		CONTEXT = application;	
		mUploadingPaused = dryRun;
		Localytics.pauseDataUploading(mUploadingPaused);
		Localytics.autoIntegrate(application);
		Localytics.setCustomerId(AndroidIdentity.getUniqueIdentifier());
		setupAnalyticsListener();
		mIsInitilized = true;
	}
	
	/**
	 *	Use these function when building with classic integrate
	 */
	public static void integrate(final Application application, boolean dryRun)
	{
		APPLICATION = application;
		CONTEXT = application;	
		mUploadingPaused = dryRun;
		Localytics.pauseDataUploading(mUploadingPaused);
        Localytics.integrate(CONTEXT);
        setupAnalyticsListener();	 
        mIsInitilized = true;
	}
	
	private static void setupAnalyticsListener()
	{
		// Both integration methods call this before they set the flag, so only the first
		// integration installs the listener and later calls keep it.
		if(mIsInitilized) return;		
	  	Localytics.setAnalyticsListener(new AnalyticsListenerAdapter() {
	  		
			@Override
			public void localyticsSessionWillOpen(boolean isFirstSessionEver, boolean isFirstSessionOfVersion, boolean isUpgrade) {
				// Only on the very first session are dimensions 0, 2 and 3 given fixed starting
				// values; later sessions leave them as they are.
				if(isFirstSessionEver) {
					Localytics.setCustomDimension(0,  "0");
					Localytics.setCustomDimension(2, "0");
					Localytics.setCustomDimension(3, "0-50");
				}
			}
		});
	}

	public static void setPushRegistraionId(String id)
	{
		if(!mIsInitilized)return;
		if(id==null)return;
		if(CONTEXT==null)return;
		// Integrates again with the stored context before setting the id; this needs prior
		// initialization and a non-null id.
		Localytics.integrate(CONTEXT);
		
		Localytics.setPushRegistrationId(id);
	}
	
	public static void setCustomDimension(int dimensionIndex, String dimensionValue)
	{
		if(!mIsInitilized)return;
		Localytics.setCustomDimension(dimensionIndex, dimensionValue);
	}
	
	public static void setPrivacyOptedOut(boolean optedOut)
	{
		if(!mIsInitilized)return;
		Localytics.setPrivacyOptedOut(optedOut);
	}

	public static void pauseDataUploading(boolean dryRun)
	{
		mUploadingPaused = dryRun;
		Localytics.pauseDataUploading(mUploadingPaused);
		
		// Only unpausing does more work: with an initialized plugin and a stored Application, it
		// sets the customer id, opens a session, uploads and re-registers the lifecycle callbacks.
		if(!mUploadingPaused)
		{
			if(!mIsInitilized)return;
			if(APPLICATION==null)return;
			Localytics.setCustomerId (AndroidIdentity.getUniqueIdentifier ());
			Localytics.openSession ();
			Localytics.upload ();
			// The callbacks of an earlier resume are replaced, so each activity event is reported once.
			APPLICATION.unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
			mLifecycleCallbacks = new LocalyticsActivityLifecycleCallbacks(true);
			APPLICATION.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
		}
	}
	
	public static void redirectLogsToDisk(Activity context) {
		if(!isDebuggable(context))return;
		
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If a rationale should be shown, nothing happens; otherwise permission is requested,
			// and the caller must call this method again after the grant for logs to be
			// redirected.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITING_EXTERNAL_STORAGE_REQUEST);
			}
		} else {
			if(!mIsInitilized)return;
			Localytics.redirectLogsToDisk(true, context);
		}
	}
	
	public static void handlePushNotificationOpened(Intent intent) {
		
		if(intent==null) return;
		if(!mIsInitilized)return;
		
		Localytics.handlePushNotificationOpened(intent);
	}
	
	public static PendingIntent getPushTrackingIntent(int requestCode, Bundle bundle)
	{
		if(CONTEXT==null)return null;

		Intent intent = new Intent(CONTEXT, PushTrackingActivity.class);
		if (bundle != null)
		{
			intent.putExtras(bundle);
		}
		// With FLAG_UPDATE_CURRENT, an existing matching PendingIntent with the same request code
		// takes the new extras instead of keeping the old ones.
		return PendingIntent.getActivity(CONTEXT, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static void handleFirebaseMessage(
		    Map<String, String> data)
	{
		if(CONTEXT==null)return;
		
		// Needs only the stored context, not the initialized flag, so a message can be handled
		// once either integration method has stored a context.
		Localytics.integrate(CONTEXT);
		Localytics.handleFirebaseMessage(data);
	}
	
	public static void tagPushReceivedEvent(Bundle extra)
	{
		if(!mIsInitilized)return;
		Localytics.tagPushReceivedEvent(extra);
	}
		
	public static void onApplicationResume(Activity context)
	{
		if(!mIsInitilized)return;
		if(mUploadingPaused)return;
		Localytics.onActivityResume(context);
	}

	public static void onApplicationPause(Activity context)
	{
		if(!mIsInitilized)return;
		if(mUploadingPaused)return;
		Localytics.onActivityPause(context);
	}
	
	public static void onNewIntent(Activity context, Intent intent)
	{
		if(!mIsInitilized)return;
		if(mUploadingPaused)return;
		// Push-open tracking runs before Localytics receives the new intent.
		handlePushNotificationOpened(intent);
		Localytics.onNewIntent(context, intent);
	}
	
	public static void tagEvent(Map<String, Object> eventMap)
	{
		if(!mIsInitilized)return;
		
        final String name = (String) eventMap.get("Name");
		// These casts expect the shape that convertJSONToMap or createEventMap builds: a HashMap
		// of String attributes and a boxed Long value.
		final HashMap<String, String> attributes = (HashMap<String, String>) eventMap.get("Attributes");
		final long customerValueIncrease = (long) eventMap.get("CustomerValueIncrease");
		
        Log.d("Localytics", "TagEvent: " + name + "\nAttributes: " + attributes + "\nCustomerValueIncrease: " + customerValueIncrease);
		
        
        // A zero or negative value drops the customer value, and the event is tagged with its name
        // and attributes only.
        if (customerValueIncrease > 0)
        {
        	Localytics.tagEvent(name, attributes, customerValueIncrease);
        }
        else
        {
        	Localytics.tagEvent(name, attributes);
        }
	}
	
	public static void tagEvent(String eventMapString)
	{
		final Map<String, Object> eventMap = convertJSONToMap(eventMapString);
		tagEvent(eventMap);
	}

	private static Map<String, Object> convertJSONToMap(String eventMapString)
    {
        final Gson gson = new Gson();
        @SuppressWarnings("unchecked")
		final Map<String, Object> eventMap = gson.fromJson(eventMapString, HashMap.class);

        final Map<String, Object> localyticsEventMap = new HashMap<>();
        
        final String eventName = (String) eventMap.get("Name");
        localyticsEventMap.put("Name", eventName != null ? eventName : "");

        final Double customerValueIncrease = (Double) eventMap.get("CustomerValueIncrease");
        // The value is truncated to long, so 3.7 becomes 3; a missing value becomes 0L, which
        // tagEvent treats as no customer value.
        localyticsEventMap.put("CustomerValueIncrease", customerValueIncrease != null ? customerValueIncrease.longValue() : 0L);

        // Attributes arrive as a nested JSON string
        final String attributesString = (String) eventMap.get("Attributes");
        final Map<String, String> attributesMap = attributesString != null ? gson.fromJson(attributesString, HashMap.class) : new HashMap<String, String>();
        // Missing attributes become an empty map, so tagEvent never gets null attributes from this
        // path.
        localyticsEventMap.put("Attributes", attributesMap);

        return localyticsEventMap;
    }
	
	public static Map<String, Object> createEventMap(String name)
    {
        // Delegates with no attributes and a value of 0, which yields a plain event with an empty
        // attribute map.
        return createEventMap(name, null, 0);
    }

    public static Map<String, Object> createEventMap(String name, HashMap<String, String> attributes, long customerValue)
    {
        Map<String, Object> map = new HashMap<>();
        map.put("Name", name);
        map.put("Attributes", attributes != null ? attributes : new HashMap<>());
        map.put("CustomerValueIncrease", customerValue);
        return map;
    }

	private static boolean isDebuggable(Context context) {
		return false;
	}
}
