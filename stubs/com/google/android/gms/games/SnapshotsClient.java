package com.google.android.gms.games;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Play services' SnapshotsClient: not the real library; snapshots kept in
 * memory (see Games). A commit of a snapshot opened before another commit of the same name (on
 * another device, say) is kept as a conflict: opens return it until it is resolved. Opens need the
 * games servers, so they fail while the device has no network.
 */
public class SnapshotsClient {
    /** The bytes last committed, by snapshot name. */
    public static final Map<String, byte[]> SAVED = new ConcurrentHashMap<>();
    /** The commits that another commit overtook, by snapshot name (here also the conflict's id). */
    public static final Map<String, Snapshot> CONFLICTS = new ConcurrentHashMap<>();
    // the bytes each snapshot was opened with
    private static final Map<Snapshot, byte[]> OPENED_WITH = Collections.synchronizedMap(new WeakHashMap<Snapshot, byte[]>());

    private final Context context;

    SnapshotsClient(Context context) {
        this.context = context;
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return Tasks.forException(new ApiException(7, "network error")); // NETWORK_ERROR
        }
        byte[] bytes = SAVED.get(name);
        if (bytes == null && !createIfNotFound) {
            return Tasks.forException(new ApiException(26570, "snapshot not found")); // STATUS_SNAPSHOT_NOT_FOUND
        }
        byte[] contents = bytes == null ? new byte[0] : bytes;
        Snapshot snapshot = new Snapshot(new SnapshotMetadata(name), new SnapshotContents(contents));
        OPENED_WITH.put(snapshot, contents);
        Snapshot overtaken = CONFLICTS.get(name);
        return Tasks.forResult(overtaken == null ? new DataOrConflict<>(snapshot, null)
                : new DataOrConflict<Snapshot>(null, new Conflict(name, snapshot, overtaken)));
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata) {
        return open(metadata.getUniqueName(), true);
    }

    /** Keeps the resolution as the snapshot's data and opens it again. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, String snapshotId,
                                                          SnapshotMetadataChange metadataChange, SnapshotContents contents) {
        CONFLICTS.remove(conflictId);
        SAVED.put(snapshotId, read(contents));
        return open(snapshotId, true);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        String name = snapshot.getMetadata().getUniqueName();
        byte[] openedWith = OPENED_WITH.remove(snapshot);
        if (openedWith != null && !Arrays.equals(openedWith, SAVED.getOrDefault(name, new byte[0]))) {
            CONFLICTS.put(name, snapshot);
        } else {
            SAVED.put(name, read(snapshot.getSnapshotContents()));
        }
        return Tasks.forResult(snapshot.getMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        OPENED_WITH.remove(snapshot);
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

    /** What the app reads of a conflict. */
    public interface SnapshotConflict {
        String getConflictId();

        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        SnapshotContents getResolutionSnapshotContents();
    }

    /** The saved snapshot, the overtaken commit, and empty contents for the resolution. */
    private static class Conflict implements SnapshotConflict {
        private final String id;
        private final Snapshot saved;
        private final Snapshot overtaken;
        private final SnapshotContents resolution = new SnapshotContents(new byte[0]);

        Conflict(String id, Snapshot saved, Snapshot overtaken) {
            this.id = id;
            this.saved = saved;
            this.overtaken = overtaken;
        }

        public String getConflictId() {
            return id;
        }

        public Snapshot getSnapshot() {
            return saved;
        }

        public Snapshot getConflictingSnapshot() {
            return overtaken;
        }

        public SnapshotContents getResolutionSnapshotContents() {
            return resolution;
        }
    }
}
