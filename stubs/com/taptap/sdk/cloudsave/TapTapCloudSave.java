// Stand-in for the TapTap cloud-save SDK and its cloud (the SDK, its server and its sign-in cannot
// be had here): a signed-in user's archives, kept in memory with their save data and covers.
package com.taptap.sdk.cloudsave;

import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.cloudsave.internal.model.ArchiveData;
import com.taptap.sdk.cloudsave.internal.model.ArchiveMetadata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TapTapCloudSave {
    /** State code: a user is signed in and cloud saves are ready. */
    public static final int STATE_READY = 0;
    /** Error code: no archive with that id (and file id), or no cover for it. */
    public static final int ERROR_NOT_FOUND = 404;
    /** Error code: a save file or cover file could not be read. */
    public static final int ERROR_UNREADABLE_FILE = 400;

    private static final Map<String, ArchiveData> archives = new LinkedHashMap<>();
    private static final Map<String, byte[]> saves = new HashMap<>();
    private static final Map<String, byte[]> covers = new HashMap<>();
    private static int created;

    private TapTapCloudSave() {
    }

    public static void registerCloudSaveCallback(TapCloudSaveCallback callback) {
        callback.onResult(STATE_READY);
    }

    public static void createArchive(ArchiveMetadata metadata, String filePath, String coverPath,
            TapCloudSaveRequestCallback callback) {
        long now = System.currentTimeMillis();
        created++;
        ArchiveData archive = new ArchiveData("archive-" + created, "file-" + created, metadata, now, now);
        if (store(archive, filePath, coverPath, callback)) {
            callback.onArchiveCreated(archive);
        }
    }

    public static void updateArchive(String archiveId, ArchiveMetadata metadata, String filePath, String coverPath,
            TapCloudSaveRequestCallback callback) {
        ArchiveData old = archives.get(archiveId);
        if (old == null) {
            callback.onRequestError(ERROR_NOT_FOUND, "No archive " + archiveId);
            return;
        }
        ArchiveData archive = new ArchiveData(archiveId, old.getArchiveFileId(), metadata, old.getCreatedAt(),
            System.currentTimeMillis());
        if (store(archive, filePath, coverPath, callback)) {
            callback.onArchiveUpdated(archive);
        }
    }

    public static void deleteArchive(String archiveId, TapCloudSaveRequestCallback callback) {
        ArchiveData archive = archives.remove(archiveId);
        if (archive == null) {
            callback.onRequestError(ERROR_NOT_FOUND, "No archive " + archiveId);
            return;
        }
        saves.remove(archiveId);
        covers.remove(archiveId);
        callback.onArchiveDeleted(archive);
    }

    public static void getArchiveList(TapCloudSaveRequestCallback callback) {
        callback.onArchiveListResult(new ArrayList<>(archives.values()));
    }

    public static void getArchiveData(String archiveId, String fileId, TapCloudSaveRequestCallback callback) {
        if (exists(archiveId, fileId, callback)) {
            callback.onArchiveDataResult(saves.get(archiveId));
        }
    }

    public static void getArchiveCover(String archiveId, String fileId, TapCloudSaveRequestCallback callback) {
        if (!exists(archiveId, fileId, callback)) {
            return;
        }
        byte[] cover = covers.get(archiveId);
        if (cover == null) {
            callback.onRequestError(ERROR_NOT_FOUND, "Archive " + archiveId + " has no cover");
        } else {
            callback.onArchiveCoverResult(cover);
        }
    }

    /** Reads the archive's files and keeps it with them; on an unreadable file keeps nothing. */
    private static boolean store(ArchiveData archive, String filePath, String coverPath,
            TapCloudSaveRequestCallback callback) {
        byte[] save = read(filePath, callback);
        byte[] cover = null;
        if (save == null || (coverPath != null && (cover = read(coverPath, callback)) == null)) {
            return false;
        }
        archives.put(archive.getArchiveId(), archive);
        saves.put(archive.getArchiveId(), save);
        covers.put(archive.getArchiveId(), cover);
        return true;
    }

    private static byte[] read(String path, TapCloudSaveRequestCallback callback) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            callback.onRequestError(ERROR_UNREADABLE_FILE, "Cannot read file " + path);
            return null;
        }
    }

    private static boolean exists(String archiveId, String fileId, TapCloudSaveRequestCallback callback) {
        ArchiveData archive = archives.get(archiveId);
        if (archive != null && archive.getArchiveFileId().equals(fileId)) {
            return true;
        }
        callback.onRequestError(ERROR_NOT_FOUND, "No archive " + archiveId + " with file " + fileId);
        return false;
    }
}
