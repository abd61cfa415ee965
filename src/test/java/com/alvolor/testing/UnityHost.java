package com.alvolor.testing;

import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Plays the Unity engine's part in tests: starts its activity and reads the messages it got. */
public final class UnityHost {
    private UnityHost() {}

    /** Starts the Unity stand-in activity, which makes itself UnityPlayer.currentActivity. */
    public static UnityPlayerActivity startUnity() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Every UnitySendMessage so far, as "Object.Method(text)". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (!item.msg.equals("player quit")) messages.add(item.msg);
        }
        return messages;
    }

    /** FileProvider keeps each authority's roots, made under an earlier test's folders, for good. */
    public static void clearFileProviderCache() {
        try {
            Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Static state outlives a Robolectric test; tests that need a fresh start set it back. */
    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
