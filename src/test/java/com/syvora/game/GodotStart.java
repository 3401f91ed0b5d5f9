/*
 * Acts as a command-line host for one Godot Android plugin under Robolectric, with no engine
 * behind it. The run test builds a Godot around a freshly set-up Activity, lets load pick the
 * plugin class out of the manifest meta-data and construct it, then reads the calls file line by
 * line. Each line is split into words, matched by find to a @UsedByGodot method with the same name
 * and argument count, converted to that method's parameter types and invoked by reflection. After
 * each call the main looper is drained so posted work runs, then the return value and only the
 * signals added to godot.signals during that call are printed.
 */
package com.syvora.game;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Godot engine's part and no more. It loads the plugin named in the manifest's
 * org.godotengine.plugin.v2.* meta-data, then runs the calls file given as -Dcalls=FILE, one call a
 * line (a method name, then its arguments; "..." for a string with spaces, "" for an empty one), and
 * prints each return value and each signal that reached the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotStart {
    /**
     * Meta-data keys with this prefix name a plugin; the value stored under such a key is the
     * plugin's fully qualified class name.
     */
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    /** Finds the plugin class in the manifest and constructs it with godot, as the engine does. */
    static GodotPlugin load(Godot godot) throws Exception {
        Activity activity = godot.getActivity();
        // GET_META_DATA is needed for metaData to be filled in with the application's meta-data
        // entries from the manifest.
        Bundle metaData = activity.getPackageManager()
            .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // Only the first matching key is used, in the Bundle's key order, and the named class
        // needs a public constructor taking a Godot.
        for (String key : metaData.keySet()) {
            if (key.startsWith(PLUGIN_PREFIX)) {
                return (GodotPlugin) Class.forName(metaData.getString(key))
                    .getConstructor(Godot.class).newInstance(godot);
            }
        }
        throw new IllegalStateException("No " + PLUGIN_PREFIX + "* meta-data in the manifest");
    }

    static Godot newGodot() {
        return new Godot(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "");
        assertFalse("Give the calls file as -Dcalls=FILE", calls.isEmpty());
        Godot godot = newGodot();
        GodotPlugin plugin = load(godot);
        // Group 1 takes the text inside a pair of quotes, so "" gives an empty word and "My slot"
        // gives one word with its space; group 2 takes any other run of non-space characters.
        Pattern word = Pattern.compile("\"([^\"]*)\"|(\\S+)");
        for (String line : Files.readAllLines(Paths.get(calls))) {
            List<String> words = new ArrayList<>();
            Matcher m = word.matcher(line);
            while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
            // Blank lines give no words and are skipped.
            if (words.isEmpty()) continue;
            Method method = find(plugin, words.get(0), words.size() - 1);
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String w = words.get(i + 1);
                // Only long and int parameters are parsed, so a word such as 12x makes the run
                // fail with NumberFormatException; every other parameter gets the word as a
                // String.
                args[i] = types[i] == long.class ? (Object) Long.valueOf(w)
                    : types[i] == int.class ? (Object) Integer.valueOf(w) : w;
            }
            // Remembers how many signals were already recorded, so only those emitted by this
            // call, directly or from main-looper work it posts, are printed below.
            int seen = godot.signals.size();
            Object result = method.invoke(plugin, args);
            // Runs the tasks queued on Robolectric's paused main looper; without it, signals a
            // plugin emits from posted work would be printed after a later call or not at all.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("> " + line.trim());
            if (method.getReturnType() != void.class) System.out.println("  returns " + result);
            for (Object[] s : godot.signals.subList(seen, godot.signals.size())) {
                // An entry {"Plugin", "on_result", 0} prints as "  signal Plugin.on_result[0]".
                System.out.println("  signal " + s[0] + "." + s[1]
                    + Arrays.toString(Arrays.copyOfRange(s, 2, s.length)));
            }
        }
    }

    private static Method find(GodotPlugin plugin, String name, int argCount) {
        for (Method m : plugin.getClass().getMethods()) {
            // Methods without @UsedByGodot are skipped even when the name matches; among overloads
            // with the same argument count, whichever getMethods lists first wins.
            if (m.getName().equals(name) && m.getParameterCount() == argCount
                    && m.isAnnotationPresent(UsedByGodot.class)) {
                return m;
            }
        }
        throw new IllegalArgumentException("No @UsedByGodot method " + name + " with " + argCount + " arguments");
    }
}
