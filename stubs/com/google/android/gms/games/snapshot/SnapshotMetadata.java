package com.google.android.gms.games.snapshot;

/** Stand-in for Google Play services' SnapshotMetadata: not the real library; here a snapshot's id is its unique name. */
public class SnapshotMetadata {
    private final String uniqueName;

    public SnapshotMetadata(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getSnapshotId() {
        return uniqueName;
    }
}
