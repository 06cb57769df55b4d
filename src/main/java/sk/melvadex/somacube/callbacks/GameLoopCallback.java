package sk.melvadex.somacube.callbacks;

/**
 * Callback interface for events that happen in the game loop,</br>
 * e.g. a rendered frame (used to show the timer on screen)</br>
 * or the end of the game timer.
 *
 */
public interface GameLoopCallback {

	/**
	 * Per-frame hook used for the on-screen timer; the second fires when the game timer ends.
	 */
	public void onFrameRendered( long gameDuration );
	public void onGameTimerEnded( long totalTime );
}
