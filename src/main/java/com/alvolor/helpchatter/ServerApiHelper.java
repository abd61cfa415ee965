/*
 * Builds signed form requests for a chat-support backend (device linking, user metadata, FAQ
 * lookups and votes, message paging, conversation ratings, push opens and events) and sends them
 * through one of two HTTP paths chosen by a settings flag. Each request method puts identifiers
 * into a map, adds a hash from AppSettings.sign over those entries with the private key, and
 * passes the map to sendRequest, which records the full URL for error reports. Results from either
 * path end in handleRequestSuccess or handleRequestFailure, which update the connectivity flag,
 * queue non-network errors as reports and call the caller's callback. init must run first, since
 * it sets the server URL, identifiers, language and the network error markers.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import device.DeviceInfo;

import com.loopj.android.http.RequestParams;

import core.AppSettings;
import core.ErrorReportQueue;
import core.ErrorReportTask;
import core.ErrorReporter;
import core.HttpClientHolder;
import core.HttpRequest;
import core.HttpResponseListener;
import core.ResponseCallback;
import core.SingletonHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import o.h_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HttpResponseListener so the asynchronous client path can hand results back through
 * onHttpRequestComplete; callers reach the instance through getInstance.
 */
public class ServerApiHelper implements HttpResponseListener 
{
    private static final String TAG = "Helpchatter";

    private static final String ADD_EVENT_API = "deviceEvent/addEvent";
    private static final String ADD_HELPFUL_VOTE_API = "deviceFaq/addHelpfulVote";
    private static final String CHECK_FAQ_DATA_API = "deviceFaq/checkFaqData";
    private static final String GET_APP_INFO_API = "deviceApp/getAppInfo";
    private static final String GET_FAQ_INFO_API = "deviceFaq/getFaqDeviceInfo";
    private static final String GET_NEW_MESSAGES_API = "deviceChat/getNewMessages";
    private static final String GET_OLD_MESSAGES_API = "deviceChat/getOldMessages";
    private static final String LINK_DEVICE_API = "devicePush/linkDevice";
    private static final String OPEN_PUSH_API = "devicePush/openPush";
    private static final String RATING_CONVERSATION_API = "deviceChat/ratingConversation";
    private static final String UPDATE_USER_API = "user/updateUser";

    private Context applicationContext;

    private String deviceId;
    private String bundleId;
    /**
     * Key passed to AppSettings.sign with every parameter map; null until init runs.
     */
    private String privateKey;
    private String username;
    private String firebaseToken;
    private String languageCode;
    private String vipStatus;
    /**
     * Extra pairs merged into the metadata JSON by logMetaData after the built-in fields, so a
     * matching key replaces the built-in value.
     */
    private Map<String, String> customMetaData;
    /**
     * Set once logMetaData has queued an upload; from then on, changing the name, VIP status,
     * token or custom data re-sends the whole metadata object.
     */
    private boolean hasUploadMetaData;
    /**
     * Full URL with query parameters from the latest sendRequest call, quoted in error reports;
     * httpGet does not update it.
     */
    private String lastReproUrl = "";
    /**
     * Substrings that mark a failure as a connectivity problem rather than a reportable error;
     * filled by init.
     */
    private List<String> noInternetErrorList = new ArrayList<String>();

    private String customServerUrl = "";
    /**
     * Base URL for every endpoint, set by init to the default or to a custom URL given earlier.
     */
    private String serverUrl;

    /**
     * Starts false, is cleared when a failure matches a network marker and is set again by any
     * success.
     */
    private boolean isConnected;
    public boolean isConnected() 
    {
        return this.isConnected;
    }

    /**
     * Later request maps use the refreshed device ID; requests already queued keep the old one.
     */
    public void onUpdateProfileId()
    {
        this.deviceId = Helpchatter.getUDID();
    }

    public static ServerApiHelper getInstance() 
    {
        return SingletonHolder.instance;
    }

    /**
     * Classifies a failure by substring match against noInternetErrorList: an error text
     * containing, for example, UnknownHostException marks the helper offline and skips reporting.
     * Any other error, once Helpchatter is initialised, becomes a report carrying the last request
     * URL. The callback, when present, receives false and the error text in every case.
     */
    private void handleRequestFailure(ResponseCallback callback, String error)
    {
        String errorString = error;
        Helpchatter.getInstance().logError("Request failed: error=" + errorString);

        boolean isKnownNetworkError = false;

        for (int i = 0; i < noInternetErrorList.size(); i++)
        {
            if (errorString.contains(noInternetErrorList.get(i)))
            {
                isKnownNetworkError = true;
                isConnected = false;
                break;
            }
        }

        if (!isKnownNetworkError)
        {
            Helpchatter.getInstance().logError("ServerApiHelper.handleRequestFailure: URL=" + lastReproUrl + ",error=" + errorString);

            final LocalizedStrings localizedStrings = AppSettings.localizedStrings;
            String description = "ServerApiHelper.handleRequestFailure: URL=" + lastReproUrl;

            if (Helpchatter.getInstance().isInit())
            {
                ErrorReportQueue errorReporter = ErrorReporter.instance;
                // The key joins the localized prefix and the raw error text, so a repeated message
                // produces an equal map and the sent and pending checks below skip it.
                final String errorTitle = localizedStrings.errorPrefix + ";" + errorString;
                HashMap<String, String> report = new HashMap<String, String>();
                report.put("error", errorTitle);
                report.put("description", description.isEmpty()
                        ? "Helpchatter_v60.0.7.12"
                        : "Helpchatter_v60.0.7.12,udid=" + DeviceInfo.getUdid() + "," + description);

                // Queue the report unless it was already sent or queued
                if (errorReporter.isEnabled()
                        && !errorReporter.sentReports.contains(report)
                        && !errorReporter.pendingReports.contains(report)
                        && report.get("error") != null)
                {
                    errorReporter.pendingReports.add(report);
                    // Starts one sender thread when none is running; while a send is in progress
                    // it only sets hasNewReports.
                    if (!errorReporter.isSending)
                    {
                        errorReporter.isSending = true;
                        new Thread(new ErrorReportTask(errorReporter, 0)).start();
                    }
                    else
                    {
                        errorReporter.hasNewReports = true;
                    }
                    errorReporter.saveReports();
                }
            }
        }

        if (callback != null)
        {
            callback.onResult(false, errorString);
        }
    }

    /**
     * Any successful response marks the helper connected before the body goes to the callback.
     */
    private void handleRequestSuccess(ResponseCallback callback, String responseString)
    {
        isConnected = true;

        if (callback != null)
        {
            callback.onResult(true, responseString);
        }
    }

    /**
     * Records the full URL with parameters, then branches on useAsyncClient. The async path posts
     * the map to the bare endpoint URL, so for endpoint deviceApp/getAppInfo and base S it posts
     * to S/deviceApp/getAppInfo, and its result arrives through onHttpRequestComplete. The other
     * path hands lastReproUrl to a request object whose lambdas call the shared success and
     * failure handlers.
     */
    private void sendRequest(HashMap<String, String> params, String endpointName, final ResponseCallback callback)
    {
        final LocalizedStrings localizedStrings = AppSettings.localizedStrings;
        lastReproUrl = LocalizedStrings.buildUrl(params, this.serverUrl + "/" + endpointName);
        Helpchatter.getInstance().debugLog("reproUrl = " + lastReproUrl);

        if(localizedStrings.useAsyncClient)
        {
            String url = this.serverUrl + "/" + endpointName;

            // Instantiates HttpClientHolder while its static queue is still null, before the queue
            // is used below.
            if (HttpClientHolder.queue == null && HttpClientHolder.queue == null)
            {
                new HttpClientHolder();
            }

            RequestParams post = new RequestParams( params );
            HttpRequest req = new HttpRequest(url, post, callback, this);
            HttpClientHolder.queue.add(req);
        }
        else
        {
            // Without a context the queue cannot be obtained, so the request is dropped after
            // logging and the callback is never called.
            if (this.applicationContext == null)
            {
                Helpchatter.getInstance().logError("context = null!");
                return;
            }

            x9.b_2 queue = x9.b_2.A(applicationContext);
            h_2 post = new h_2(
                lastReproUrl,
                response -> handleRequestSuccess(callback, response),
                error -> handleRequestFailure(callback, error.toString())
            );

            queue.b(post);
        }
    }

    /**
     * Receives results from the async path; the callback argument is the ResponseCallback given to
     * HttpRequest. Only status 200 counts as success, so any other code, even another 2xx, goes to
     * the failure handler with the error object's text.
     */
    @Override
    public void onHttpRequestComplete(boolean isSuccess, int resultCode, String response, Object callback, Throwable error)
    {
        if (resultCode == 200)
            handleRequestSuccess((ResponseCallback)callback, response);
        else
            handleRequestFailure((ResponseCallback)callback, error.toString());
    }

    /**
     * Sets the server URL, identifiers, a default VIP status of Non-VIP and the language code from
     * the first locale of the settings context, which stays empty when that context is null.
     */
    public void init(Context applicationContext, String bundleId, String privateKeyString, String username)
    {
        serverUrl = "https://www.chat-support.example/api";
        // A custom URL takes effect only if setCustomServerUrl was called before init.
        if (!customServerUrl.isEmpty())
            serverUrl = customServerUrl;

        this.applicationContext = applicationContext;
        this.bundleId = bundleId;
        deviceId = Helpchatter.getUDID();
        privateKey = privateKeyString;
        this.username = username;
        vipStatus = "Non-VIP";

        final LocalizedStrings localizedStrings = AppSettings.localizedStrings;
        Context context = localizedStrings.context;
        languageCode = context == null ? "" : context.getResources().getConfiguration().getLocales().get(0).getLanguage();

        // Saves a token given before init to preferences, where logMetaData can read it back
        // later.
        if (firebaseToken != null && !firebaseToken.isEmpty())
        {
            AppSettings.preferencesEditor.putString("hcFirebaseToken", firebaseToken);
            AppSettings.preferencesEditor.apply();
        }

        if(localizedStrings.useAsyncClient)
        {
            if (HttpClientHolder.queue == null) 
            {
                new HttpClientHolder();
            }

            // Settings apply only to the async client: timeouts of 20 for connect, response and
            // overall, and at most 2 retries with a retry timeout of 10.
            HttpClientHolder.client.setTimeout(20);
            HttpClientHolder.client.setConnectTimeout(20);
            HttpClientHolder.client.setResponseTimeout(20);

            HttpClientHolder.client.setTimeout(20);
            HttpClientHolder.client.setConnectTimeout(20);
            HttpClientHolder.client.setResponseTimeout(20);
            HttpClientHolder.client.setMaxRetriesAndTimeout(2, 10);
        }

        // Markers are matched as substrings of the error text, so both socket messages and
        // exception class names are recognised.
        noInternetErrorList.add("Unable to resolve host");
        noInternetErrorList.add("Failed to connect to www.chat-support.example");
        noInternetErrorList.add("Connection timed out");
        noInternetErrorList.add("Software caused connection abort");
        noInternetErrorList.add("Connection closed by peer");
        noInternetErrorList.add("Connection reset by peer");
        noInternetErrorList.add("Connection refused");
        noInternetErrorList.add("Network is unreachable");
        noInternetErrorList.add("Cannot retry due to connection time");
        noInternetErrorList.add("No route to host");

        noInternetErrorList.add("com.android.volley.TimeoutError");

        noInternetErrorList.add("SocketTimeoutException");
        noInternetErrorList.add("UnknownHostException");
        noInternetErrorList.add("NoConnectionError");
        noInternetErrorList.add("ConnectTimeoutException");
        noInternetErrorList.add("SSLHandshakeException");
        noInternetErrorList.add("reason phrase: Certificate Error");
        noInternetErrorList.add("java.net.SocketException: Connection reset");
    }

    /**
     * Sends the current notification permission: isPushEnabled is 1 only when a settings context
     * exists and notifications are enabled, otherwise 0. The hash is added last so it covers every
     * other field; a field added after the sign call would go unsigned. No callback is passed, so
     * only isConnected and error reports reflect the outcome.
     */
    public void linkDevice() 
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        Context context = AppSettings.localizedStrings.context;
        params.put("isPushEnabled", (context != null && NotificationManagerCompat.from(context).areNotificationsEnabled()) ? "1" : "0");
        params.put("hash", AppSettings.sign(params, privateKey));

        sendRequest(params, LINK_DEVICE_API, null);
    }

    /**
     * Gathers device, app and user details into one JSON string, sends it through updateUser and
     * then sets hasUploadMetaData. Returns early without a context, leaving the flag unset. A
     * missing package leaves appVersion empty; a JSON error stops the built-in fields at that
     * point, but the partial object and custom data are still sent.
     */
    public void logMetaData(boolean isDebug, final ResponseCallback callback)
    {
        if (applicationContext == null)
            return;

        String deviceModel = Build.MODEL;
        // Joins the release name and SDK level, so release 14 on SDK 34 gives 14_34.
        String os = Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT;
        String appVersion = "";

        try 
        {
            PackageManager packageManager = applicationContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } 
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        JSONObject json = new JSONObject();
        try 
        {
            json.put("deviceModel", deviceModel);
            json.put("os", os);
            json.put("appVersion", appVersion);
            json.put("hv", "60.0.7.12");
            json.put("name", this.username);
            json.put("vip", this.vipStatus);
            // Falls back to the token saved in preferences; firebaseId is left out when neither
            // source has one.
            if (firebaseToken == null || firebaseToken.isEmpty())
                firebaseToken = AppSettings.preferences.getString("hcFirebaseToken", "");

            if (!firebaseToken.isEmpty())
                json.put("firebaseId", firebaseToken);

            String country = "";
            if (AppSettings.localizedStrings.context != null)
                country = AppSettings.localizedStrings.context.getResources().getConfiguration().getLocales().get(0).getDisplayCountry(Locale.US);
            json.put("country", country);

            json.put("languageCode", languageCode);

            final LocalizedStrings localizedStrings = AppSettings.localizedStrings;
            // Index 0 is sent as free space and index 1 as total space.
            String[] memory = localizedStrings.getStorageSpace();
            json.put("freeSpace", memory[0]);
            json.put("totalSpace", memory[1]);

            json.put("debug", isDebug ? "1" : "0");
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

        if (customMetaData != null)
        {
            for (String customMetaDataKey : customMetaData.keySet())
            {
                try
                {
                    json.put(customMetaDataKey, customMetaData.get(customMetaDataKey));
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        updateUser(json.toString(), callback);
        // The flag is set once the request is handed off, not when the server confirms it.
        hasUploadMetaData = true;
    }

    /**
     * Persists the token only once the SDK is initialised; otherwise init saves it later.
     */
    public void setFirebaseToken(String firebaseToken)
    {
        this.firebaseToken = firebaseToken;
        if (Helpchatter.getInstance().isInit())
        {
            AppSettings.preferencesEditor.putString("hcFirebaseToken", firebaseToken);
            AppSettings.savePreferences();
        }

        if (this.hasUploadMetaData)
            logMetaData( false, null );
    }

    public void setUsername(String username)
    {
        this.username = username;
        if (hasUploadMetaData)
            logMetaData( false, null );
    }

    public void setVipStatus(@NonNull String vipStatus)
    {
        this.vipStatus = vipStatus;
        if (hasUploadMetaData)
            logMetaData( false, null );
    }

    /**
     * Reads a flat JSON object into string pairs; getString turns numbers into their text. The map
     * is replaced before parsing, so a parse error leaves it empty and sends nothing.
     */
    public void setCustomMetaData(String jsonString)
    {
        try
        {
            customMetaData = new HashMap<String, String>();
            JSONObject json = new JSONObject(jsonString);

            Iterator<?> keysIterator = json.keys();
            while(keysIterator.hasNext())
            {
                String key = (String) keysIterator.next();
                String value = json.getString(key);
                customMetaData.put(key, value);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }

        if (hasUploadMetaData)
            logMetaData( false, null );
    }

    /**
     * Keeps the caller's map itself, so later changes to it show up in the next metadata upload.
     */
    public void setCustomMetaData(Map<String, String> dataMap)
    {
        customMetaData = dataMap;
        if (hasUploadMetaData)
            logMetaData( false, null );
    }

    /**
     * The hash covers the exact metadata text sent, together with bundleId and deviceId.
     */
    public void updateUser(String metaData, final ResponseCallback callback) 
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("metaData", metaData);

        params.put("hash", AppSettings.sign(params, privateKey));

        sendRequest(params, UPDATE_USER_API, callback);
    }

    /**
     * Votes carry no device ID; state true is sent as 1, false as 0.
     */
    public void addHelpfulVote(int appFaqId, boolean state, final ResponseCallback callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("appFaqId", String.valueOf(appFaqId));
        params.put("state", state ? "1" : "0");
        params.put("hash", AppSettings.sign(params, privateKey));

        sendRequest(params, ADD_HELPFUL_VOTE_API, callback);
    }

    /**
     * Unlike checkFaqData, this includes the device ID in the signed fields.
     */
    public void getFaqInfo(final ResponseCallback callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("languageCode", languageCode);

        params.put("hash", AppSettings.sign(params, privateKey));

        sendRequest(params, GET_FAQ_INFO_API, callback);
    }

    public void checkFaqData(final ResponseCallback callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("languageCode", languageCode);
        params.put("hash", AppSettings.sign(params, privateKey));

        sendRequest(params, CHECK_FAQ_DATA_API, callback);
    }

    public void getAppInfo(final ResponseCallback callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("hash", AppSettings.sign(params, privateKey));

        sendRequest(params, GET_APP_INFO_API, callback);
    }

    /**
     * The start time goes under startTimestamp as decimal milliseconds, while getOldMessages uses
     * the key timestamp.
     */
    public void getNewMessages(long startTimestampMs, final ResponseCallback callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("startTimestamp", String.valueOf(startTimestampMs));
        params.put("hash", AppSettings.sign(params, privateKey));

        sendRequest(params, GET_NEW_MESSAGES_API, callback);
    }

    public void getOldMessages(long timestampMs, final ResponseCallback callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("timestamp", String.valueOf(timestampMs));
        params.put("hash", AppSettings.sign(params, privateKey));

        sendRequest(params, GET_OLD_MESSAGES_API, callback);
    }

    /**
     * The conversation is identified by message time, and the rating is sent as chatSurvey.
     */
    public void ratingConversation(int rating, long messageTimestampMs, final ResponseCallback callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("messageTime", String.valueOf(messageTimestampMs));
        params.put("chatSurvey", String.valueOf(rating));
        params.put("hash", AppSettings.sign(params, privateKey));

        sendRequest(params, RATING_CONVERSATION_API, callback);
    }

    /**
     * No callback is passed; success or failure only changes isConnected and error reporting.
     */
    public void openPush()
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("hash", AppSettings.sign(params, privateKey));

        sendRequest(params, OPEN_PUSH_API, null);
    }

    /**
     * Copies each entry into a JSON object sent as the metaData string; a null map sends an empty
     * object. The casts expect string keys and values.
     */
    public void tagEvent(String eventName, Map<String, String> metaData)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("eventName", eventName);

        try
        {
            JSONObject json = new JSONObject();
            if (metaData != null)
            {
                for (Map.Entry mapEntry : metaData.entrySet())
                    json.put((String)mapEntry.getKey(), (String)mapEntry.getValue());
            }

            params.put("metaData", json.toString());
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            return;
        }

        params.put("hash", AppSettings.sign(params, privateKey));
        sendRequest(params, ADD_EVENT_API, null);
    }

    /**
     * Parses metaData only to check it, then sends the original text unchanged; text that fails to
     * parse drops the event with just a printed stack trace.
     */
    public void tagEvent(String eventName, String metaData)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundleId", bundleId);
        params.put("deviceId", deviceId);
        params.put("eventName", eventName);

        try
        {
            JSONObject json = new JSONObject(metaData);
            params.put("metaData", metaData);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }

        params.put("hash", AppSettings.sign(params, privateKey));
        sendRequest(params, ADD_EVENT_API, null);
    }

    /**
     * Read only by init, so it must be set before init to change the server.
     */
    public void setCustomServerUrl(String serverUrlString)
    {
        customServerUrl = serverUrlString;
    }

    /**
     * Sends to a caller-given URL. On the non-async path the lambdas call the callback directly,
     * bypassing the shared handlers, so isConnected and error reports stay unchanged, and the
     * parameter map is not used. The async path attaches the map and still goes through
     * onHttpRequestComplete.
     */
    public void httpGet(String url, HashMap<String, String> params, final ResponseCallback callback)
    {
        // Returns without calling the callback when init has not supplied a context.
        if (applicationContext == null)
            return;

        final LocalizedStrings localizedStrings = AppSettings.localizedStrings;

        if(localizedStrings.useAsyncClient)
        {
            if (HttpClientHolder.queue == null && HttpClientHolder.queue == null)
            {
                new HttpClientHolder();
            }

            RequestParams post = new RequestParams( params );
            HttpRequest req = new HttpRequest(url, post, callback, this);
            HttpClientHolder.queue.add(req);
        }
        else
        {
            x9.b_2 queue = x9.b_2.A(applicationContext);
            h_2 post = new h_2(
                    url,
                    response -> callback.onResult(true, response),
                    error -> callback.onResult(false, error.getMessage())
            );

            queue.b(post);
        }
    }

}
