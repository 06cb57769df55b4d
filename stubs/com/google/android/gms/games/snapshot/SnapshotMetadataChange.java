/*
 * Builder values are copied into public final fields, and unset values stay 0 and null.
 */
package com.google.android.gms.games.snapshot;

/** Stand-in for Google Play services' SnapshotMetadataChange: not the real library; the values set on it. */
public class SnapshotMetadataChange {
    public final long playedTimeMillis;
    public final String description;

    SnapshotMetadataChange(long playedTimeMillis, String description) {
        this.playedTimeMillis = playedTimeMillis;
        this.description = description;
    }

    public static class Builder {
        private long playedTimeMillis;
        private String description;

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(playedTimeMillis, description);
        }
    }
}
