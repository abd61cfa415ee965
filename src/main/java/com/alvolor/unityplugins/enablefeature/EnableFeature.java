package com.alvolor.unityplugins.enablefeature;

import com.alvolor.unityplugins.notification.NotificationManager;
import com.alvolor.unityplugins.utils.UserDefaults;

public class EnableFeature {
	
	// Enable a feature
	public static void enableFeature(String	id)
	{
		UserDefaults.setBoolean(id, true);
		// id must be non-null. Only this id turns on the notification system, and disableFeature
		// does not turn it off.
		if (id.equals("in_app_notification"))
		{
			NotificationManager.EnableSystem();
		}
	}
	
	// disable a feature
	public static void disableFeature(String id)
	{
		UserDefaults.setBoolean(id, false);
	}
	
	// return if a feature is or isn't enabled
	public static boolean isFeatureEnabled(String id)
	{	
		// Defaults to true, so a feature never set counts as enabled until disableFeature stores
		// false.
		return UserDefaults.getBoolean(id, true);
	}
	
    // return if localytics is enabled
	public static boolean isLocalyticsEnabled()
	{	
		return isFeatureEnabled("localytics");
	}

    // return if screen recorder is enabled
    public static boolean isRecordingEnabled()
    {
        return isFeatureEnabled("recordscreen");
    }

	public static boolean isGaldeliaEnabled()
    {
    	return isFeatureEnabled("galdelia");
    }
}
