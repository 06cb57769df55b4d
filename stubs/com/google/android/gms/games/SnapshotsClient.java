package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Play services' SnapshotsClient: not the real library; snapshots kept in
 * memory (see Games). One player on one device, so opens never end in a conflict here.
 */
public class SnapshotsClient {
    /** The bytes last committed, by snapshot name. */
    public static final Map<String, byte[]> SAVED = new ConcurrentHashMap<>();

    SnapshotsClient() {
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        byte[] bytes = SAVED.get(name);
        if (bytes == null && !createIfNotFound) {
            return Tasks.forException(new ApiException(26570, "snapshot not found")); // STATUS_SNAPSHOT_NOT_FOUND
        }
        Snapshot snapshot = new Snapshot(new SnapshotMetadata(name), new SnapshotContents(bytes == null ? new byte[0] : bytes));
        return Tasks.forResult(new DataOrConflict<>(snapshot, null));
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata) {
        return open(metadata.getUniqueName(), true);
    }

    /** Keeps the resolution as the snapshot's data and opens it again. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, String snapshotId,
                                                          SnapshotMetadataChange metadataChange, SnapshotContents contents) {
        SAVED.put(snapshotId, read(contents));
        return open(snapshotId, true);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        SAVED.put(snapshot.getMetadata().getUniqueName(), read(snapshot.getSnapshotContents()));
        return Tasks.forResult(snapshot.getMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    private static byte[] read(SnapshotContents contents) {
        try {
            return contents.readFully();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    /** Never made here (see above); declares what the app reads of a conflict. */
    public interface SnapshotConflict {
        String getConflictId();

        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        SnapshotContents getResolutionSnapshotContents();
    }
}
