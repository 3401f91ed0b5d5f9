// Stand-in for the TapTap cloud-save SDK (its cloud and sign-in cannot be had here): the callback
// that answers each archive request.
package com.taptap.sdk.cloudsave.internal;

import com.taptap.sdk.cloudsave.internal.model.ArchiveData;

import java.util.List;

public interface TapCloudSaveRequestCallback {
    void onRequestError(int code, String message);

    void onArchiveCreated(ArchiveData archive);

    void onArchiveUpdated(ArchiveData archive);

    void onArchiveDeleted(ArchiveData archive);

    void onArchiveListResult(List<ArchiveData> archives);

    void onArchiveDataResult(byte[] data);

    void onArchiveCoverResult(byte[] cover);
}
