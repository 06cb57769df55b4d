package com.google.firebase;

/** Stand-in for Firebase's FirebaseApp: not the real library; the one default app of the process. */
public class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    private FirebaseApp() {
    }

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }
}
