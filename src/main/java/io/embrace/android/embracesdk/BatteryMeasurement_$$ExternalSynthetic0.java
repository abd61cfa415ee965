/*
 * Declares an empty public class with no fields or explicit methods.
 */
package io.embrace.android.embracesdk;

public class BatteryMeasurement_$$ExternalSynthetic0 {}
