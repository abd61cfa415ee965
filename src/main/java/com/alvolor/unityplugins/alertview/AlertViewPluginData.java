/*
 * Plain mutable holder of an alert's title, message and two button labels.
 */
package com.alvolor.unityplugins.alertview;

/**
 * The texts of an alert, filled by the game's scripts.
 */
public class AlertViewPluginData {
    public String title;
    public String message;
    public String acceptButtonTitle;
    public String cancelButtonTitle;
}
