/*
 * A ScrollView whose fling speed is cut to about a thousandth.
 */
package com.caltenix.calci;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Slow down the fling event speed
 */
public class SlowScrollView extends ScrollView{
    public SlowScrollView(Context context) {
        super(context);
    }
    public SlowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SlowScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void fling(int velocityY) {
        // Integer division, then one step away from zero: 2500 gives 3 and -2500 gives -3, and any
        // speed under 1000 in size becomes 1 or -1.
        velocityY = velocityY/1000 + (velocityY>0 ? 1 : -1);
        super.fling(velocityY);
    }
}
