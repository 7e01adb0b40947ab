/*
 * Refuses every touch at both the intercept step and the handling step, so no drag or fling can
 * ever start on the pager.
 */
package kent.game.assistant.welcome;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The welcome pager. Its pages change only from code, as the setup keys are confirmed, never by a swipe.
 */
public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Not intercepting leaves each touch to the page's own child views, so their buttons still
     * respond.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
