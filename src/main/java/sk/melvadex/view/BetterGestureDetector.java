package sk.melvadex.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Like Android's GestureDetector, but a scroll is announced: once a drag leaves the touch slop,
 * onScroll gets zero deltas first, then the distance moved since the previous event (previous
 * minus current, as in GestureDetector), never zero again within that drag. A touch that stays
 * within the slop ends in onSingleTapUp. Positions are the focal point of the fingers down, so
 * adding or lifting a finger does not make the scroll jump. Fling, long press and show press are
 * not detected: the game's listener does nothing with them.
 */
public class BetterGestureDetector {

    public interface OnGestureListener {
        boolean onDown(MotionEvent e);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        void onLongPress(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onShowPress(MotionEvent e);
    }

    private final OnGestureListener m_Listener;
    private final int m_TouchSlopSquare;

    private MotionEvent m_DownEvent;
    private float m_DownFocusX;
    private float m_DownFocusY;
    private float m_LastFocusX;
    private float m_LastFocusY;
    private boolean m_InTapRegion;
    private boolean m_Scrolling;

    public BetterGestureDetector(Context context, OnGestureListener listener) {
        m_Listener = listener;
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        m_TouchSlopSquare = touchSlop * touchSlop;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        // Focal point of the fingers that stay down (a lifting finger is left out).
        boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        int skipIndex = pointerUp ? ev.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int count = ev.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (i != skipIndex) {
                sumX += ev.getX(i);
                sumY += ev.getY(i);
            }
        }
        int div = pointerUp ? count - 1 : count;
        float focusX = sumX / div;
        float focusY = sumY / div;

        boolean handled = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (m_DownEvent != null) {
                    m_DownEvent.recycle();
                }
                m_DownEvent = MotionEvent.obtain(ev);
                m_DownFocusX = m_LastFocusX = focusX;
                m_DownFocusY = m_LastFocusY = focusY;
                m_InTapRegion = true;
                m_Scrolling = false;
                handled = m_Listener.onDown(ev);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // A second finger makes it no tap; the focal point moves without scrolling.
                m_DownFocusX = m_LastFocusX = focusX;
                m_DownFocusY = m_LastFocusY = focusY;
                m_InTapRegion = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (m_DownEvent == null) {
                    break;
                }
                if (!m_Scrolling) {
                    float dx = focusX - m_DownFocusX;
                    float dy = focusY - m_DownFocusY;
                    if (dx * dx + dy * dy > m_TouchSlopSquare) {
                        m_Scrolling = true;
                        m_InTapRegion = false;
                        m_LastFocusX = focusX;
                        m_LastFocusY = focusY;
                        handled = m_Listener.onScroll(m_DownEvent, ev, 0, 0);
                    }
                } else {
                    float distanceX = m_LastFocusX - focusX;
                    float distanceY = m_LastFocusY - focusY;
                    if (distanceX != 0 || distanceY != 0) {
                        m_LastFocusX = focusX;
                        m_LastFocusY = focusY;
                        handled = m_Listener.onScroll(m_DownEvent, ev, distanceX, distanceY);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (m_InTapRegion) {
                    handled = m_Listener.onSingleTapUp(ev);
                }
                m_Scrolling = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                m_InTapRegion = false;
                m_Scrolling = false;
                break;
        }
        return handled;
    }
}
