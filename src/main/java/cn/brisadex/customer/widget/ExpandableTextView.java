package cn.brisadex.customer.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brisadex.customer.R;

/**
 * A description that shows its first few lines and expands to all of them when tapped; a second
 * tap collapses it again. Its layout holds the text as R.id.expandable_text.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    private static final int COLLAPSED_MAX_LINES = 3;

    private TextView mTextView;
    private boolean mCollapsed = true;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTextView = (TextView) findViewById(R.id.expandable_text);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        setOnClickListener(this);
        applyState();
    }

    /**
     * Shows text, collapsed.
     */
    public void setText(CharSequence text) {
        mCollapsed = true;
        mTextView.setText(text);
        applyState();
    }

    @Override
    public void onClick(View v) {
        mCollapsed = !mCollapsed;
        applyState();
    }

    private void applyState() {
        mTextView.setMaxLines(mCollapsed ? COLLAPSED_MAX_LINES : Integer.MAX_VALUE);
    }
}
