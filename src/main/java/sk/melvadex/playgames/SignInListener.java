package sk.melvadex.playgames;

/**
 * Callback interface when signed in or fails to connect.
 */
public interface SignInListener {
    /**
     * Failure is reported through onSignInFailed instead.
     */
    void onSignInSucceeded();

    void onSignInFailed();
}
