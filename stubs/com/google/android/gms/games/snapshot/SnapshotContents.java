package com.google.android.gms.games.snapshot;

import java.io.IOException;

/** Stand-in for Google Play services' SnapshotContents: not the real library; the bytes of an open snapshot. */
public class SnapshotContents {
    private byte[] bytes;

    public SnapshotContents(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public synchronized byte[] readFully() throws IOException {
        return bytes.clone();
    }

    public synchronized boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }
}
