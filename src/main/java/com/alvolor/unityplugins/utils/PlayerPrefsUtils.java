package com.alvolor.unityplugins.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayerPrefsUtils
{

  private static SharedPreferences _UnityPlayerPreferences = null;
  /**
   * Cached for the life of the process, so the package name of the first context decides the file.
   */
  public static SharedPreferences GetUnityPlayerPrefs(Context ctx)
  {
    if (_UnityPlayerPreferences == null)
    {
      String playerPrefsName =  ctx.getPackageName() + ".v2.playerprefs";
      _UnityPlayerPreferences = ctx.getSharedPreferences(playerPrefsName, Context.MODE_PRIVATE);
    }
    return _UnityPlayerPreferences;
  }

}
