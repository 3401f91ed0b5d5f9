// Stand-in for the TapTap cloud-save SDK (its cloud and sign-in cannot be had here): an archive as
// the cloud keeps it, without its files.
package com.taptap.sdk.cloudsave.internal.model;

public class ArchiveData {
    private final String archiveId;
    private final String fileId;
    private final ArchiveMetadata metadata;
    private final long createdAt;
    private final long updatedAt;

    public ArchiveData(String archiveId, String fileId, ArchiveMetadata metadata, long createdAt, long updatedAt) {
        this.archiveId = archiveId;
        this.fileId = fileId;
        this.metadata = metadata;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public String getArchiveName() {
        return metadata.getName();
    }

    public String getArchiveSummary() {
        return metadata.getSummary();
    }

    public String getArchiveExtra() {
        return metadata.getExtra();
    }

    public long getArchivePlaytime() {
        return metadata.getPlaytime();
    }

    public String getArchiveFileId() {
        return fileId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
