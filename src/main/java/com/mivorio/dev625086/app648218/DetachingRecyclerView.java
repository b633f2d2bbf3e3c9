/*
 * Extends RecyclerView so that leaving the window also swaps in a null adapter, which removes the
 * current adapter's views instead of keeping them attached.
 */
package com.mivorio.dev625086.app648218;

import android.content.Context;
import android.util.AttributeSet;

public class DetachingRecyclerView extends android.support.v7.widget.RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The base detach runs first. The true flag in the swap below asks RecyclerView to remove
        // and recycle the existing views.
        super.onDetachedFromWindow();

        // Release the adapter so its views and holders are detached with this view
        swapAdapter(null, true);
    }
}
