// Stand-in for the Godot engine's GodotPlugin base class (the engine is not rebuilt). emitSignal
// checks a signal as the engine does before it reaches GDScript, and drops it otherwise.
package org.godotengine.godot.plugin;

import android.util.Log;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private static final String TAG = "GodotPlugin";
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    protected void emitSignal(String signalName, Object... signalArgs) {
        for (SignalInfo info : getPluginSignals()) {
            if (!info.getName().equals(signalName)) continue;
            Class<?>[] types = info.getParamTypes();
            if (types.length != signalArgs.length) {
                Log.w(TAG, "Invalid arguments count. Should be " + types.length + " but is " + signalArgs.length);
                return;
            }
            for (int i = 0; i < types.length; i++) {
                if (signalArgs[i] != null && !types[i].isInstance(signalArgs[i])) {
                    Log.w(TAG, "Invalid type for argument #" + i + ". Should be of type " + types[i].getName());
                    return;
                }
            }
            Object[] entry = new Object[signalArgs.length + 2];
            entry[0] = getPluginName();
            entry[1] = signalName;
            System.arraycopy(signalArgs, 0, entry, 2, signalArgs.length);
            // This stub records the signal in a Java list at once, on the calling thread, whereas
            // the engine's GodotPlugin hands it to the native side to be run on the render thread.
            godot.signals.add(entry);
            return;
        }
        Log.w(TAG, "Signal " + signalName + " is not registered for " + getPluginName());
    }
}
