package cn.brisadex.customer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, once expanded, is as tall as all its rows, for grids inside a ScrollView.
 */
public class ExpandableHeightGridView extends GridView {

    private boolean mExpanded = false;

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mExpanded) {
            // AT_MOST with a huge size makes GridView add up the heights of all its rows.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
