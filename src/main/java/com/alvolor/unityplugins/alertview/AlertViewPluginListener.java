/*
 * Plain mutable strings naming the game object and the methods to call on accept and cancel.
 */
package com.alvolor.unityplugins.alertview;

/**
 * Where an alert's outcome goes: a Unity game object and its methods, filled by the game's
 * scripts.
 */
public class AlertViewPluginListener {
    public String gameObjectName;
    public String onAcceptFunctionName;
    public String onCancelFunctionName;
}
