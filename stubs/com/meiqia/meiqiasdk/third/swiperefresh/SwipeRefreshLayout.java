// A stand-in for the Meiqia SDK's copy of SwipeRefreshLayout (the SDK is not served): the AndroidX one.
package com.meiqia.meiqiasdk.third.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;

public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
