/*
 * Provides a widget with decrement and increment buttons around an editable number kept within
 * mMinValue and mMaxValue. Clicks and setValue only write text into the field; the text watcher
 * then parses it, stores it in mValue and notifies the OnValueChangeListener, so the listener
 * hears changes only through afterTextChanged. Out-of-range input is not clamped: the text stays,
 * mValue keeps its previous number, and a Toast appears only when mShowTips is on.
 */
package cn.brisadex.customer.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.brisadex.customer.R;

public class NumberPicker extends LinearLayout {
	private Context mContext;
	private Button mDecrementBtn;
	private EditText mInputText;
	private Button mIncrementBtn;
	private int mMinValue = 0;
	private int mMaxValue = Integer.MAX_VALUE;
	private boolean mShowTips;
	private int mValue = mMinValue;
	private OnValueChangeListener mOnValueChangeListener;

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker view, int value);
	}

	public NumberPicker(Context context) {
		this(context, null);

	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);

	}

	/**
	 * Inflates the layout into this view, so the three child ids must exist in
	 * widget_numberpicker; both buttons get the same click logic and are told apart by their tags.
	 */
	private void init(Context context) {
		mContext = context;
		inflate(mContext, R.layout.widget_numberpicker, this);
		mDecrementBtn = (Button) findViewById(R.id.numberpicker_decrement_btn);
		mInputText = (EditText) findViewById(R.id.numberpicker_input_text);
		mIncrementBtn = (Button) findViewById(R.id.numberpicker_increment_btn);

		mDecrementBtn.setOnClickListener(new OnButtonClickListener());
		mIncrementBtn.setOnClickListener(new OnButtonClickListener());
		mInputText.addTextChangedListener(new OnTextChangeListener());
	}

	/**
	 * When false the buttons become INVISIBLE, still taking their space, and the field loses its
	 * background.
	 */
	public void setPackage(boolean isPackage) {
		if (isPackage) {
			mDecrementBtn.setVisibility(View.VISIBLE);
			mInputText.setBackgroundResource(R.drawable.numberpicker_input_text);
			mIncrementBtn.setVisibility(View.VISIBLE);
		} else {
			mDecrementBtn.setVisibility(View.INVISIBLE);
			mInputText.setBackground(null);
			mIncrementBtn.setVisibility(View.INVISIBLE);
		}
	}

	public int getMinValue() {
		return mMinValue;
	}

	/**
	 * A minimum above the current maximum is ignored; the current value and text are not
	 * re-checked.
	 */
	public void setMinValue(int minValue) {
		if (minValue <= this.mMaxValue) {
			mMinValue = minValue;
		}
	}

	public int getMaxValue() {
		return mMaxValue;
	}

	public void setMaxValue(int maxValue) {
		if (maxValue >= this.mMinValue) {
			mMaxValue = maxValue;
		}
	}

	/**
	 * Out-of-range values are ignored; an accepted value changes the text, which makes
	 * afterTextChanged notify the listener.
	 */
	public void setValue(int value) {
		if (value >= mMinValue && value <= mMaxValue) {
			mValue = value;
			mInputText.setText(String.valueOf(value));
		}
	}

	public int getValue() {
		return mValue;
	}

	public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
		this.mOnValueChangeListener = onValueChangeListener;
	}

	public boolean isShowTips() {
		return mShowTips;
	}

	public void setShowTips(boolean showTips) {
		this.mShowTips = showTips;
	}

	/**
	 * Steps the value up or down depending on the "+" / "-" tag of the clicked button.
	 */
	class OnButtonClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			String strValue = mInputText.getText().toString().trim();
			if (TextUtils.isEmpty(strValue)) {
				// An empty field starts again from the minimum.
				setValue(mMinValue);
			} else {
				// Tags are compared with equals against the strings "+" and "-"; a tag that is
				// neither leaves everything unchanged.
				if (v.getTag().equals("+")) {
					mValue += 1;
					// A step that leaves the range is undone at once: with max 10 and value 10,
					// "+" makes 11, goes back to 10, and the text is left alone.
					if (mValue < mMinValue) {
						mValue -= 1;
						if (mShowTips) {
							Toast.makeText(mContext, "请输入一个大于" + mMinValue + "的数字", Toast.LENGTH_SHORT).show();
						}
					} else if (mValue > mMaxValue) {
						mValue -= 1;
						if (mShowTips) {
							Toast.makeText(mContext, "请输入一个小于" + mMaxValue + "的数字", Toast.LENGTH_SHORT).show();
						}
					} else {
						// Setting the text runs afterTextChanged, which parses the new text and
						// notifies the listener, once.
						mInputText.setText(String.valueOf(mValue));
					}
				} else if (v.getTag().equals("-")) {
					mValue -= 1;
					if (mValue < mMinValue) {
						mValue += 1;
						if (mShowTips) {
							Toast.makeText(mContext, "请输入一个大于" + mMinValue + "的数字", Toast.LENGTH_SHORT).show();
						}

					} else if (mValue > mMaxValue) {
						mValue += 1;
						if (mShowTips) {
							Toast.makeText(mContext, "请输入一个小于" + mMaxValue + "的数字", Toast.LENGTH_SHORT).show();
						}
					} else {
						mInputText.setText(String.valueOf(mValue));
					}
				}
			}
		}
	}

	class OnTextChangeListener implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			// Empty text resets mValue to the minimum and notifies the listener, but leaves the
			// field empty.
			String strValue = s.toString().trim();
			if (TextUtils.isEmpty(strValue)) {
				mValue = mMinValue;
				if (mOnValueChangeListener != null) {
					mOnValueChangeListener.onValueChange(NumberPicker.this, mValue);
				}
			} else {
				int iValue = Integer.parseInt(strValue);
				// With min 1 and max 10, typing 12 shows a tip if enabled, keeps mValue at its old
				// number and skips the listener.
				if (iValue < mMinValue) {
					if (mShowTips) {
						Toast.makeText(mContext, "请输入一个大于" + mMinValue + "的数字", Toast.LENGTH_SHORT).show();
					}
				} else if (iValue > mMaxValue) {
					if (mShowTips) {
						Toast.makeText(mContext, "请输入一个小于" + mMaxValue + "的数字", Toast.LENGTH_SHORT).show();
					}
				} else {
					// Moves the cursor to the end, so a value set from code leaves it after the
					// last digit.
					mInputText.setSelection(mInputText.getText().toString().length());
					mValue = iValue;
					if (mOnValueChangeListener != null) {
						mOnValueChangeListener.onValueChange(NumberPicker.this, mValue);
					}
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
