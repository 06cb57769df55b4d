/*
 * Checks SnapshotCoordinator against a SnapshotsClient under Robolectric. A second open of a name
 * stays pending until the first snapshot is committed, and then it reads what was committed. An
 * open that fails frees its name for the next open.
 */
package sk.melvadex.playgames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.melvadex.somacube.Host;
import sk.melvadex.somacube.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SnapshotCoordinatorTest {

    /**
     * The coordinator is one shared instance, so each test closes what it opened and leaves no
     * name claimed for the next test.
     */
    private final SnapshotCoordinator coordinator = SnapshotCoordinator.getInstance();
    private SnapshotsClient client;

    @Before
    public void setUp() {
        Host.reset();
        client = Games.getSnapshotsClient(Robolectric.buildActivity(MainActivity.class).get(), null);
    }

    @Test
    public void aSecondOpenOfTheSameNameWaitsForTheFirstClose() throws Exception {
        Task<SnapshotsClient.DataOrConflict<Snapshot>> first = coordinator.open(client, "wait", true);
        // Idling before each check lets the queued open complete.
        Host.idle();
        Task<SnapshotsClient.DataOrConflict<Snapshot>> second = coordinator.open(client, "wait", true);
        Host.idle();
        assertTrue(first.isSuccessful());
        assertFalse(second.isSuccessful());
        // The first open still holds the name, so the second open is still waiting.
        assertFalse(coordinator.waitForClosed("wait").isSuccessful());

        Snapshot snapshot = first.getResult().getData();
        snapshot.getSnapshotContents().writeBytes(new byte[]{7});
        coordinator.commitAndClose(client, snapshot, new SnapshotMetadataChange.Builder().build());
        Host.idle();
        assertTrue(second.isSuccessful());
        // The second open started only after the commit, so it reads the byte 7 written through
        // the first snapshot.
        assertArrayEquals(new byte[]{7}, second.getResult().getData().getSnapshotContents().readFully());
        coordinator.discardAndClose(client, second.getResult().getData());
        Host.idle();
        assertTrue(coordinator.waitForClosed("wait").isSuccessful());
    }

    @Test
    public void aFailedOpenLeavesTheNameClosed() {
        // With createIfNotFound false, an open of a name that was never saved fails.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> failed = coordinator.open(client, "missing", false);
        Host.idle();
        assertFalse(failed.isSuccessful());
        // The failed open freed its claim, so the next open is not blocked.
        assertTrue(coordinator.waitForClosed("missing").isSuccessful());
        Task<SnapshotsClient.DataOrConflict<Snapshot>> again = coordinator.open(client, "missing", true);
        Host.idle();
        assertTrue(again.isSuccessful());
        coordinator.discardAndClose(client, again.getResult().getData());
        Host.idle();
    }
}
