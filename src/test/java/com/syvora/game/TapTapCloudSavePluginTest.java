package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapTapCloudSavePluginTest {
    private Godot godot;
    private TapTapCloudSavePlugin plugin;

    @Before
    public void load() throws Exception {
        godot = GodotStart.newGodot();
        plugin = (TapTapCloudSavePlugin) GodotStart.load(godot);
    }

    @Test
    public void loadRegistersNameAndEmittedSignals() {
        assertEquals("TapTapCloudSavePlugin", plugin.getPluginName());
        Set<String> names = new HashSet<>();
        for (SignalInfo info : plugin.getPluginSignals()) {
            names.add(info.getName());
        }
        assertEquals(new HashSet<>(Arrays.asList("on_callback_registered", "on_result", "on_archive_created",
            "on_archive_updated", "on_archive_deleted", "on_archive_list", "on_archive_data", "on_archive_cover",
            "on_error")), names);
    }
}
