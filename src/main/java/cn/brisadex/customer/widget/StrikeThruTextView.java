package cn.brisadex.customer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn with a strike-through line.
 */
public class StrikeThruTextView extends TextView {

	public StrikeThruTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public StrikeThruTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StrikeThruTextView(Context context) {
		super(context);
	}

	@Override 
	protected void onDraw(Canvas canvas) {
		// This is set before super.onDraw, so the current draw is already struck through. Only
		// the strike bit is added; the other flags (anti-alias...) stay.
		setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		super.onDraw(canvas);
	}
}
