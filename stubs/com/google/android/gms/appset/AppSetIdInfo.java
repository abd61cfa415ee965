/*
 * Stand-in for Google Play services' App Set id answer.
 */
package com.google.android.gms.appset;

/**
 * Lacks the real getScope.
 */
public class AppSetIdInfo {
    private final String id;

    AppSetIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
