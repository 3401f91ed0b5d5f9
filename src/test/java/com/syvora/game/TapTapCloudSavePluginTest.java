/*
 * Tests TapTapCloudSavePlugin end to end against the in-memory cloud-save stub, each test getting
 * a new Godot and a plugin loaded from the manifest by GodotStart.load. Tests call the plugin's
 * GDScript-facing methods directly and read results back through signal, which drains the main
 * looper and returns the arguments of the newest recorded signal with that name. The create helper
 * makes an archive from temporary files and returns the JSON object carried by on_archive_created,
 * so later steps can use its archiveId and archiveFileId. Save and cover contents are plain text,
 * which lets tests compare the bytes written to a save path with what was stored.
 */
package com.syvora.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.taptap.sdk.cloudsave.TapTapCloudSave;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.SignalInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapTapCloudSavePluginTest {
    /**
     * A new temporary folder per test holds the save and cover files and the paths results are
     * written to; it is deleted after the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private Godot godot;
    private TapTapCloudSavePlugin plugin;

    @Before
    public void load() throws Exception {
        // Only the Godot, with an empty signal list, and the plugin are made new here; the stub
        // keeps its archives in static fields, which this does not clear.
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
        // The set must match exactly, so adding or renaming a signal in the plugin fails this
        // test.
        assertEquals(new HashSet<>(Arrays.asList("on_callback_registered", "on_result", "on_archive_created",
            "on_archive_updated", "on_archive_deleted", "on_archive_list", "on_archive_data", "on_archive_cover",
            "on_error")), names);
    }

    @Test
    public void registerCallbackMakesThePluginAvailable() {
        // The test expects the plugin to report unavailable until registerCallback has run.
        assertFalse(plugin.isAvailable());
        plugin.registerCallback();
        signal("on_callback_registered");
        // The stub's registerCloudSaveCallback answers at once with STATE_READY, which the plugin
        // is expected to pass on as on_result's first argument.
        assertEquals(TapTapCloudSave.STATE_READY, signal("on_result")[0]);
        assertTrue(plugin.isAvailable());
    }

    @Test
    public void errorsArriveAsOnErrorWithTheirCodeAndMessage() throws Exception {
        // The path names a file never created in the temporary folder, so the stub's read fails
        // with IOException and reports ERROR_UNREADABLE_FILE with the path in its message.
        String missing = new File(dir.getRoot(), "missing").getPath();
        plugin.createArchive("Slot", "", "", 1, missing, "");
        assertArrayEquals(new Object[] {TapTapCloudSave.ERROR_UNREADABLE_FILE, "Cannot read file " + missing},
            signal("on_error"));
        // The stub never issued this id, so its map lookup finds nothing and it reports
        // ERROR_NOT_FOUND; signal returns this newest on_error, not the earlier one.
        plugin.deleteArchive("unknown");
        assertArrayEquals(new Object[] {TapTapCloudSave.ERROR_NOT_FOUND, "No archive unknown"}, signal("on_error"));
        JSONObject archive = create("Slot", "save", "");
        String id = archive.getString("archiveId");
        // A known archive id with a wrong file id fails the stub's exists check, whose message
        // names both ids.
        plugin.getArchiveData(id, "other", new File(dir.getRoot(), "data").getPath());
        assertArrayEquals(new Object[] {TapTapCloudSave.ERROR_NOT_FOUND, "No archive " + id + " with file other"},
            signal("on_error"));
        // The stub finds this archive and returns its data, but the parent of the path is a plain
        // file, so the expected error, code -1, comes from writing the data rather than from the
        // stub's codes.
        plugin.getArchiveData(id, archive.getString("archiveFileId"), file("not a folder").getPath() + "/data");
        assertEquals(-1, signal("on_error")[0]);
    }

    @Test
    public void createArchiveReportsTheArchive() throws Exception {
        JSONObject archive = create("Slot", "save", "cover");
        assertEquals("Slot", archive.getString("archiveName"));
        // Forest, the extra JSON and the playtime 120 are the fixed values the create helper
        // passes.
        assertEquals("Forest", archive.getString("archiveSummary"));
        assertEquals("{\"hp\":3}", archive.getString("archiveExtra"));
        assertEquals(120, archive.getLong("archivePlaytime"));
        // Ids are only checked for being non-empty; the stub makes them as "archive-" and "file-"
        // followed by a running count.
        assertFalse(archive.getString("archiveId").isEmpty());
        assertFalse(archive.getString("archiveFileId").isEmpty());
    }

    @Test
    public void updateArchiveReplacesFieldsAndData() throws Exception {
        JSONObject archive = create("Slot", "save", "");
        String id = archive.getString("archiveId");
        // The stub keeps the original file id on update, which is why getArchiveData below still
        // uses archive.getString("archiveFileId").
        plugin.updateArchive(id, "Slot 2", "Cave", "", 300, file("new save").getPath(), "");
        JSONObject updated = new JSONObject((String) signal("on_archive_updated")[0]);
        assertEquals(id, updated.getString("archiveId"));
        assertEquals("Cave", updated.getString("archiveSummary"));
        assertEquals(300, updated.getLong("archivePlaytime"));
        // The out folder does not exist yet, so the test expects the plugin to create it before
        // writing.
        File saved = new File(dir.getRoot(), "out/save");
        plugin.getArchiveData(id, archive.getString("archiveFileId"), saved.getPath());
        signal("on_archive_data");
        assertEquals("new save", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void deleteArchiveRemovesItFromTheList() throws Exception {
        String id = create("Slot", "save", "").getString("archiveId");
        plugin.deleteArchive(id);
        assertEquals(id, new JSONObject((String) signal("on_archive_deleted")[0]).getString("archiveId"));
        plugin.getArchiveList();
        // The list arrives as one JSON array string, so the check is a substring test on that
        // text.
        assertFalse(((String) signal("on_archive_list")[0]).contains(id));
    }

    @Test
    public void archiveListHoldsCreatedArchives() throws Exception {
        JSONObject archive = create("Listed", "save", "");
        plugin.getArchiveList();
        JSONArray list = new JSONArray((String) signal("on_archive_list")[0]);
        // The stub lists archives in insertion order, so the newest is last, whatever archives
        // other tests left in the static store.
        JSONObject entry = list.getJSONObject(list.length() - 1);
        assertEquals(archive.getString("archiveId"), entry.getString("archiveId"));
        assertEquals(archive.getString("archiveFileId"), entry.getString("archiveFileId"));
        assertEquals("Listed", entry.getString("archiveName"));
        assertEquals(120, entry.getLong("archivePlaytime"));
        // createdAt must come through unchanged from the created signal to the list entry.
        assertEquals(archive.getLong("createdAt"), entry.getLong("createdAt"));
    }

    @Test
    public void archiveDataIsWrittenToSavePath() throws Exception {
        JSONObject archive = create("Slot", "save bytes", "");
        File saved = new File(dir.getRoot(), "out/data.bin");
        plugin.getArchiveData(archive.getString("archiveId"), archive.getString("archiveFileId"), saved.getPath());
        JSONObject result = new JSONObject((String) signal("on_archive_data")[0]);
        assertTrue(result.getBoolean("success"));
        assertEquals(saved.getPath(), result.getString("path"));
        // "save bytes" is 4 + 1 + 5 = 10 bytes, the size the result must report.
        assertEquals(10, result.getInt("size"));
        assertArrayEquals("save bytes".getBytes(), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void archiveCoverIsWrittenToSavePath() throws Exception {
        JSONObject archive = create("Slot", "save", "cover bytes");
        File saved = new File(dir.getRoot(), "out/cover.png");
        plugin.getArchiveCover(archive.getString("archiveId"), archive.getString("archiveFileId"), saved.getPath());
        assertEquals(saved.getPath(), new JSONObject((String) signal("on_archive_cover")[0]).getString("path"));
        assertArrayEquals("cover bytes".getBytes(), Files.readAllBytes(saved.toPath()));
    }

    /** Creates an archive from a save file and, unless cover is empty, a cover file holding those texts. */
    private JSONObject create(String name, String save, String cover) throws Exception {
        // Summary, extra and playtime are fixed here; an empty cover is passed as an empty path,
        // and the tests expect creation to succeed with it.
        plugin.createArchive(name, "Forest", "{\"hp\":3}", 120, file(save).getPath(),
            cover.isEmpty() ? "" : file(cover).getPath());
        return new JSONObject((String) signal("on_archive_created")[0]);
    }

    private File file(String text) throws Exception {
        // newFile makes a new, uniquely named empty file under the temporary folder on each call,
        // so files never overwrite each other.
        File file = dir.newFile();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** Lets the main looper run, then returns the arguments of the last signal of that name. */
    private Object[] signal(String name) {
        // Idling first lets signals posted to the main looper be recorded before the search.
        shadowOf(Looper.getMainLooper()).idle();
        // Searching from the end returns the newest signal with that name.
        for (int i = godot.signals.size() - 1; i >= 0; i--) {
            Object[] entry = godot.signals.get(i);
            if (entry[1].equals(name)) {
                // Entries 0 and 1 hold the plugin name and signal name, so only the signal's own
                // arguments are returned.
                return Arrays.copyOfRange(entry, 2, entry.length);
            }
        }
        throw new AssertionError("No " + name + " signal reached the engine");
    }
}
