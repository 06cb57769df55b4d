/*
 * Serialises access to saved-game snapshots by name through one shared instance. Each open first
 * claims the name in a synchronized map, and a claim that fails chains a retry onto the completion
 * of the current holder's close. setClosed completes the map entry's TaskCompletionSource. It runs
 * when the client's open fails or reports a conflict, or after commitAndClose or discardAndClose
 * finishes, whether that succeeds or not. Every snapshot got through open must be closed with one
 * of those two methods, or later opens of that name stay waiting.
 */
package sk.melvadex.playgames;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one snapshot name from being open twice at once. An open of a name that is open already
 * waits until it is closed (committed or discarded); an open that fails or ends in a conflict
 * leaves the name closed. A resolved conflict's snapshot is open and is closed the same way.
 */
public class SnapshotCoordinator {
    private static final SnapshotCoordinator INSTANCE = new SnapshotCoordinator();

    // the open names, each with the source that finishes when the name is closed again
    private final Map<String, TaskCompletionSource<Result>> m_OpenNames = new HashMap<String, TaskCompletionSource<Result>>();

    public static SnapshotCoordinator getInstance() {
        return INSTANCE;
    }

    /** Finishes once the name is not open (at once when it is closed). */
    public synchronized Task<Result> waitForClosed(String name) {
        // A missing entry means the name is closed, so a task that has already succeeded is
        // returned.
        TaskCompletionSource<Result> closed = m_OpenNames.get(name);
        return closed != null ? closed.getTask() : Tasks.<Result>forResult(null);
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(final SnapshotsClient snapshotsClient, final String name, final boolean createIfNotFound) {
        // When several opens wait on the same close, each of them retries open; one claims the
        // name and the others wait again, this time for its close.
        if (!setOpen(name)) {
            return waitForClosed(name).continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                @Override
                public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(Task<Result> task) {
                    return open(snapshotsClient, name, createIfNotFound);
                }
            });
        }
        // The returned task is the client's own open task; the listener only frees the name when
        // the open leaves nothing to close.
        return closeUnlessOpened(name, snapshotsClient.open(name, createIfNotFound));
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(final SnapshotsClient snapshotsClient, final SnapshotMetadata metadata) {
        String name = metadata.getUniqueName();
        if (!setOpen(name)) {
            return waitForClosed(name).continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                @Override
                public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(Task<Result> task) {
                    return open(snapshotsClient, metadata);
                }
            });
        }
        return closeUnlessOpened(name, snapshotsClient.open(metadata));
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveConflict(SnapshotsClient snapshotsClient, String conflictId, String snapshotId,
                                                                         SnapshotMetadataChange metadataChange, SnapshotContents snapshotContents) {
        // Passes straight through: the name is neither claimed nor freed here.
        return snapshotsClient.resolveConflict(conflictId, snapshotId, metadataChange, snapshotContents);
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient snapshotsClient, Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        // The listener frees the name whether the commit succeeded or failed; it takes the name
        // from the snapshot's metadata.
        return snapshotsClient.commitAndClose(snapshot, metadataChange).addOnCompleteListener(closer(snapshot.getMetadata().getUniqueName()));
    }

    public Task<Void> discardAndClose(SnapshotsClient snapshotsClient, Snapshot snapshot) {
        return snapshotsClient.discardAndClose(snapshot).addOnCompleteListener(closer(snapshot.getMetadata().getUniqueName()));
    }

    /** Marks the name open; false when it is open already. */
    private synchronized boolean setOpen(String name) {
        // The check and the insert both happen under the instance lock, so two threads cannot both
        // claim a name.
        if (m_OpenNames.containsKey(name))
            return false;
        m_OpenNames.put(name, new TaskCompletionSource<Result>());
        return true;
    }

    private Task<SnapshotsClient.DataOrConflict<Snapshot>> closeUnlessOpened(final String name, Task<SnapshotsClient.DataOrConflict<Snapshot>> open) {
        return open.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                // Short-circuit order matters: getResult is reached only for a successful task,
                // where it does not throw.
                if (!task.isSuccessful() || task.getResult().isConflict())
                    setClosed(name);
            }
        });
    }

    private <T> OnCompleteListener<T> closer(final String name) {
        return new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> task) {
                setClosed(name);
            }
        };
    }

    private synchronized void setClosed(String name) {
        // The entry is removed before it is completed, so a waiter that retries finds the name
        // free. A second close of the same name finds no entry and does nothing.
        TaskCompletionSource<Result> closed = m_OpenNames.remove(name);
        if (closed != null)
            closed.setResult(null);
    }
}
