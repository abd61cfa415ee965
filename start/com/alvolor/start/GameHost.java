/*
 * Runs calls given on the command line against the game's Android code inside Robolectric and
 * prints what they return. main passes the calls to a JUnit run of Session, whose one test starts
 * the launcher activity, connects the media provider and recording service, and places each
 * widget. Each call is then parsed and invoked by reflection: make splits the call, literals
 * parses its arguments, and convert matches them to a method's parameter types. unityLines filters
 * the log stream, and describe walks each widget's view tree. Output goes only through the saved
 * original stdout, and the exit code tells whether the JUnit run passed.
 */
package com.alvolor.start;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.alvolor.appwidgets.WidgetClock;
import com.alvolor.appwidgets.WidgetDate;
import com.alvolor.appwidgets.WidgetEventNotification;
import com.alvolor.appwidgets.WidgetStacky;
import com.alvolor.testing.UnityHost;
import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.screenrecording.ScreenRecording;
import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: runs the game's Android side in Robolectric, the Android host, and plays the Unity
 * engine's part. It starts the launcher activity, places one of each widget on a home screen,
 * makes each call given on the command line as the game's scripts make them (a public static
 * method with string, integer, long, float and boolean literals), pauses the game and prints what
 * each widget shows. Every Unity message is printed as it happens.
 */
public final class GameHost {
    private GameHost() {}

    public static void main(String[] calls) {
        // Robolectric loads the game in a class loader of its own: the calls go by a property.
        System.setProperty("start.calls", String.join("\n", calls));
        // Session's test runs under RobolectricTestRunner; its failures come back only as Result
        // entries, so their traces are printed here on the restored stderr.
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Exit status 0 only when the run passed, so a calling script can tell a failed run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void play() {
            // Only the start's own lines reach the output; the host's chatter does not.
            PrintStream out = System.out;
            PrintStream err = System.err;
            System.setOut(new PrintStream(OutputStream.nullOutputStream()));
            System.setErr(new PrintStream(OutputStream.nullOutputStream()));
            // The streams are restored in finally, so a failure inside play still leaves JUnit's
            // report and main's trace printing with working streams.
            try {
                play(out);
            } finally {
                System.setOut(out);
                System.setErr(err);
            }
        }

        private void play(PrintStream out) {
            // Wraps ShadowLog's stream so Unity lines are echoed to the real out while the whole
            // log still reaches the previous stream.
            ShadowLog.stream = unityLines(out, ShadowLog.stream);
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock tells the time of day
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<CustomUnityPlayerActivity> game =
                    Robolectric.buildActivity(CustomUnityPlayerActivity.class, launcher).create().start().resume();
            Application app = game.get().getApplication();
            // The device parts a run of the game can reach: its media store and the recording service.
            Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // bindService for ScreenRecording then hands back the binder of a service created
            // here, because Robolectric needs each bind target registered this way.
            Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecording.class),
                    Robolectric.buildService(ScreenRecording.class).create().get().onBind(null));
            UnityHost.deliverWidgetBroadcastsByName(app);
            // LinkedHashMap keeps the listed order for printing; each simple name maps to the
            // widget id placeWidget returned, which getViewFor takes later.
            Map<String, Integer> widgets = new LinkedHashMap<>();
            for (Class<?> widget : new Class<?>[]{WidgetClock.class, WidgetDate.class, WidgetEventNotification.class, WidgetStacky.class}) {
                widgets.put(widget.getSimpleName(), UnityHost.placeWidget(app, widget));
            }

            String calls = System.getProperty("start.calls");
            // An empty property means no calls, since splitting an empty string would give one
            // empty call.
            for (String call : calls.isEmpty() ? new String[0] : calls.split("\n")) {
                out.println("call " + call);
                out.println("  -> " + make(call));
                // Idling after each call lets work the call posted to the main thread finish
                // before the next call.
                ShadowLooper.idleMainLooper();
            }

            // The activity refreshes the widgets from its second pause on.
            game.pause().resume().pause();
            // Idles so the refresh the pauses start has finished before the widget views are read.
            ShadowLooper.idleMainLooper();
            for (Map.Entry<String, Integer> widget : widgets.entrySet()) {
                // Takes the views the widget manager holds for each id, as a home screen would
                // show them.
                View shown = Shadows.shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget.getValue());
                out.println("widget " + widget.getKey() + ":" + describe(shown, new StringBuilder()));
            }
        }
    }

    /**
     * Prints each line logged under the tag "Unity", where the engine stand-in logs messages, and
     * writes the whole log on to the run's log file, which the device's logcat reads.
     */
    private static PrintStream unityLines(PrintStream out, PrintStream logFile) {
        return new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                // Every byte goes on to the log file first, so filtering never holds anything back
                // from it.
                logFile.write(b);
                if (b != '\n') {
                    // Collects the current line until its newline.
                    line.append((char) b);
                    return;
                }
                // ShadowLog writes lines like "I/Unity: hello", so the text after the 8-character
                // "/Unity: " marker is printed as "Unity hello".
                int tag = line.indexOf("/Unity: ");
                if (tag >= 0) out.println("Unity " + line.substring(tag + 8));
                line.setLength(0);
            }
        }, true);
    }

    private static String make(String call) {
        try {
            // Splits at the first '(' and at the last dot before it: for com.a.B.run(1) the class
            // is com.a.B and the method run.
            int open = call.indexOf('(');
            if (open < 0 || !call.endsWith(")")) return "error: not a call of the form pkg.Class.method(args)";
            String target = call.substring(0, open).trim();
            int dot = target.lastIndexOf('.');
            // A target with no dot makes substring throw, and the catch below turns that into an
            // error line.
            Class<?> owner = Class.forName(target.substring(0, dot));
            List<Object> args = literals(call.substring(open + 1, call.length() - 1));
            // Tries each public method of that name, inherited ones included, and invokes the
            // first static one whose parameters accept the parsed literals.
            for (Method method : owner.getMethods()) {
                if (!method.getName().equals(target.substring(dot + 1)) || !Modifier.isStatic(method.getModifiers())) continue;
                Object[] converted = convert(method.getParameterTypes(), args);
                if (converted == null) continue;
                Object result = method.invoke(null, converted);
                // Void methods print done; others print String.valueOf of the result, so a null
                // result prints null.
                return method.getReturnType() == void.class ? "done" : String.valueOf(result);
            }
            return "error: no public static " + target + " takes " + args;
        } catch (java.lang.reflect.InvocationTargetException e) {
            return "error: " + e.getCause();
        } catch (Exception e) {
            // An unknown class, a malformed literal, an int overflow in convert and other failures
            // all become one error line instead of ending the run.
            return "error: " + e;
        }
    }

    /** Literals as the game passes them: "text", 12, 12L, 1.5 or 1.5f, true, false. */
    private static List<Object> literals(String text) {
        List<Object> values = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // Spaces and commas between values are skipped.
            if (c == ' ' || c == ',') {
                i++;
            } else if (c == '"') {
                StringBuilder value = new StringBuilder();
                // Reads up to the closing quote; a backslash takes the next character as it is, so
                // \" and \\ put a quote or a backslash into the string, and an unclosed quote runs
                // past the end and throws.
                for (i++; text.charAt(i) != '"'; i++) value.append(text.charAt(i) == '\\' ? text.charAt(++i) : text.charAt(i));
                values.add(value.toString());
                i++;
            } else {
                // Other tokens run to the next comma, so they cannot hold one.
                int end = text.indexOf(',', i);
                String token = text.substring(i, end < 0 ? text.length() : end).trim();
                i = end < 0 ? text.length() : end;
                // Tried in order: boolean, an L suffix for long, then a dot or f suffix for float,
                // else a whole number also kept as Long; e.g. 12 and 12L both give Long 12, while
                // 1.5 and 1.5f give Float 1.5.
                if (token.equals("true") || token.equals("false")) values.add(Boolean.parseBoolean(token));
                else if (token.endsWith("L")) values.add(Long.parseLong(token.substring(0, token.length() - 1)));
                else if (token.contains(".") || token.endsWith("f")) values.add(Float.parseFloat(token));
                else values.add(Long.parseLong(token));
            }
        }
        return values;
    }

    private static Object[] convert(Class<?>[] types, List<Object> args) {
        // A different number of arguments rejects the method, so make moves on to the next one.
        if (types.length != args.size()) return null;
        Object[] converted = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            Class<?> type = types[i];
            // Only String, boolean, int, long, float and double parameters can match; any other
            // parameter type rejects the method.
            if (arg instanceof String && type == String.class || arg instanceof Boolean && type == boolean.class) converted[i] = arg;
            else if (arg instanceof Long && type == int.class) converted[i] = Math.toIntExact((Long) arg);
            else if (arg instanceof Long && type == long.class) converted[i] = arg;
            else if (arg instanceof Number && type == float.class) converted[i] = ((Number) arg).floatValue();
            else if (arg instanceof Number && type == double.class) converted[i] = ((Number) arg).doubleValue();
            else return null;
        }
        return converted;
    }

    /** The texts and pictures a widget shows, by view id. */
    private static String describe(View view, StringBuilder out) {
        // Views that are not visible are left out, together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) return out.toString();
        // A view without an id prints nothing itself, but its children are still walked.
        String id = view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        // A home screen's window shows the widget and its clock ticks; Robolectric's windows stay hidden.
        if (view instanceof TextClock) view.onVisibilityAggregated(true);
        if (id != null && view instanceof TextView) {
            // Text views print as id="text", e.g. title="Hello".
            out.append(' ').append(id).append("=\"").append(((TextView) view).getText()).append('"');
        } else if (id != null && view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable drawable = ((ImageView) view).getDrawable();
            // A positive id means the drawable was loaded from a resource and prints as
            // @drawable/name; other bitmaps print their intrinsic size, e.g. bitmap 64x64, and
            // anything else prints picture.
            int resource = Shadows.shadowOf(drawable).getCreatedFromResId();
            out.append(' ').append(id).append('=').append(resource > 0 ? "@drawable/" + view.getResources().getResourceEntryName(resource)
                    : drawable instanceof BitmapDrawable ? "bitmap " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight() : "picture");
        }
        if (view instanceof ViewGroup) {
            // Recurses into the children in order, all appending to one builder, so the line lists
            // the views depth-first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
        return out.toString();
    }
}
