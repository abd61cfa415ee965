/*
 * Holds save data shared as JSON and builds it with Gson, whose fields match JSON keys by name.
 */
package com.alvolor.unityplugins.utils;

import com.google.gson.Gson;

public class SharedSaveFile
{
  public String EncodedSkinString;
  public String ActiveLiveEventId;
  public String ActiveLiveEventStartDate;
  public String ActiveLiveEventEndDate;
  public String UpcomingLiveEventId;
  public String UpcomingLiveEventStartDate;
  public String UpcomingLiveEventEndDate;
  public int CoinCount;

  public static SharedSaveFile fromJson(String json)
  {
    Gson gson = new Gson();
    // Keys missing from the JSON leave their fields at null or zero.
    return gson.fromJson(json, SharedSaveFile.class);
  }
}
