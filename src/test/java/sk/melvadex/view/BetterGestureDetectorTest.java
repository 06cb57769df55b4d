/*
 * Feeds hand-built touch events to BetterGestureDetector and logs the taps and scrolls it reports,
 * to show how the touch slop separates a tap from a drag. The listener logs each scroll's first x
 * and its distances and keeps the scroll's second event.
 */
package sk.melvadex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.melvadex.somacube.Host;

@RunWith(RobolectricTestRunner.class)
public class BetterGestureDetectorTest {

    private final List<String> calls = new ArrayList<>();
    private MotionEvent scrollE2;
    private BetterGestureDetector detector;
    private float slop;

    @Before
    public void setUp() {
        Host.reset();
        // The moves are measured in units of the slop, not in fixed pixels.
        slop = ViewConfiguration.get(RuntimeEnvironment.getApplication()).getScaledTouchSlop();
        detector = new BetterGestureDetector(RuntimeEnvironment.getApplication(), new BetterGestureDetector.OnGestureListener() {
            public boolean onDown(MotionEvent e) {
                return true;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                return true;
            }

            public void onLongPress(MotionEvent e) {
            }

            public boolean onSingleTapUp(MotionEvent e) {
                calls.add("tap");
                return true;
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                calls.add("scroll " + e1.getX() + " " + dx + " " + dy);
                scrollE2 = e2;
                return true;
            }

            public void onShowPress(MotionEvent e) {
            }
        });
    }

    /**
     * Builds an event with zero times, passes it to the detector and returns it, so a test can
     * compare it with the event the listener received.
     */
    private MotionEvent touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        detector.onTouchEvent(e);
        return e;
    }

    @Test
    public void dragPastTheSlopStartsAtZeroThenStepsAndNeverTaps() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100 + slop / 2, 100);
        assertEquals(0, calls.size());
        // Crossing the slop gives one scroll of zero distance, and its second event is the very
        // event that crossed.
        MotionEvent past = touch(MotionEvent.ACTION_MOVE, 100 + slop + 2, 100);
        assertSame(past, scrollE2);
        touch(MotionEvent.ACTION_MOVE, 100 + slop + 7, 97);
        touch(MotionEvent.ACTION_MOVE, 100 + slop + 7, 97);
        touch(MotionEvent.ACTION_MOVE, 100 + slop + 4, 97);
        touch(MotionEvent.ACTION_UP, 100 + slop + 4, 97);
        // Each distance is the previous position minus the new one: slop+2 to slop+7 and 100 to 97
        // give -5 and 3. A repeated position adds no call, the step back gives 3 and 0, and the
        // release gives no tap.
        assertEquals("[scroll 100.0 0.0 0.0, scroll 100.0 -5.0 3.0, scroll 100.0 3.0 0.0]", calls.toString());
    }

    @Test
    public void touchWithinTheSlopIsATapAndNoScroll() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Moving half the slop on both axes covers about 0.71 of the slop, which stays inside it,
        // so the release is a tap.
        touch(MotionEvent.ACTION_MOVE, 100 + slop / 2, 100 - slop / 2);
        touch(MotionEvent.ACTION_UP, 100 + slop / 2, 100 - slop / 2);
        assertEquals("[tap]", calls.toString());
    }
}
