/*
 * One shared instance resolves string resource ids against Helpchatter's current context, so
 * results follow that context's locale and need setContext to have run.
 */
package com.alvolor.helpchatter;

/**
 * The chat's texts, from the app's string resources in the current locale.
 */
public class LocalizationManager {
    private static final LocalizationManager instance = new LocalizationManager();

    public static LocalizationManager getInstance() {
        return instance;
    }

    public String getLocalizedString(int id) {
        return Helpchatter.getContext().getString(id);
    }
}
