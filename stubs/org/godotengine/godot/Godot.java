// Stand-in for the Godot engine's Godot object (the engine is not rebuilt): it holds the host
// Activity and keeps, in order, the signals that reach the engine, as GDScript's handlers get them.
package org.godotengine.godot;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Godot {
    private final Activity activity;
    /** Each entry: plugin name, signal name, then the signal's arguments. */
    public final List<Object[]> signals = new ArrayList<>();

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
