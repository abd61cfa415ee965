/*
 * Shares content through the system chooser. Share sends a PNG plus text through a FileProvider
 * URI and passes the chooser a pending broadcast to ApplicationSelectorReceiver. It then waits for
 * an activity result. onActivityResult, which the host activity must forward, reports the share
 * method and completion to the Unity receiver configured through the setters. ShareVideo shares an
 * MP4 and does not report back.
 */
package com.alvolor.unityplugins.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONObject;

public class ShareUtils
{
    /**
     * Reported as "Method" in the result JSON and reset to empty after each report.
     */
    public static String shareMethod = "";

    private static final String INTENT_TYPE = "image/png";
    private static final int SHARE_REQUEST_CODE = 783;

    private static String _ReceiverClassName = "";
    private static String _ReceiverMethodName = "";
    /**
     * FileProvider authority used by Share; it must be set before Share is called and must match a
     * provider the app declares.
     */
    private static String _Authority = "";

    public static void SetReceiverClassName(String receiverClassName)
    {
        _ReceiverClassName = receiverClassName;
    }

    public static void SetReceiverMethodName(String receiverMethodName)
    {
        _ReceiverMethodName = receiverMethodName;
    }

    public static void SetAuthority(String authority)
    {
        _Authority = authority;
    }

    public static void Share(Context context, String text, String imagePath)
    {
        File file = new File(imagePath);
        Uri resourceUri = FileProvider.getUriForFile(context, _Authority, file);
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        intent.putExtra(android.content.Intent.EXTRA_STREAM, resourceUri);
        intent.setType(INTENT_TYPE);

        Activity activity = UnityPlayer.currentActivity;
        Intent broadcastIntent = new Intent(context, ApplicationSelectorReceiver.class);

	    PendingIntent pendingIntent;
        // From Android 12 the pending intent must be mutable so the chooser can add the selected
        // component to the broadcast. Earlier versions use UPDATE_CURRENT, so request code 0 keeps
        // reusing one pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            pendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_MUTABLE);
        }
        else
        {
            pendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The result comes back with SHARE_REQUEST_CODE, which is the only code onActivityResult
        // acts on.
        activity.startActivityForResult(Intent.createChooser(intent, "Choose an app", pendingIntent.getIntentSender()), SHARE_REQUEST_CODE);
    }

    public static void ShareVideo(String videoPath)
    {
        File videoFile = new File(videoPath);
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        Uri videoUri;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // Uses the package name plus ".provider" as the authority, not the value set through
            // SetAuthority.
            videoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", videoFile);
        }
        else{
            // Below Android N, a plain file URI is shared.
            videoUri = Uri.fromFile(videoFile);
        }
        ShareCompat.IntentBuilder.from(activity)
            .setStream(videoUri)
            .setType("video/mp4")
            .setChooserTitle("Share video...")
            .startChooser();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == SHARE_REQUEST_CODE)
        {
            JSONObject output = new JSONObject();
            try{
                output.put("Method", shareMethod);
                // For example, with shareMethod "x" and RESULT_OK the message is
                // {"Method":"x","Completed":true}; any other result code gives false.
                if(resultCode == Activity.RESULT_OK) {
                    output.put("Completed", true);
                } else {
                    output.put("Completed", false);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // This is sent even if building the JSON threw an exception, in which case it may lack
            // some fields.
            UnityPlayer.UnitySendMessage(_ReceiverClassName, _ReceiverMethodName, output.toString());
            shareMethod = "";
        }
    }

}
