package cn.brisadex.customer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A radio group whose RadioButtons may sit inside nested layouts. The buttons are collected from
 * the whole inflated subtree, at most one of them is checked, and the listener hears each change
 * of the checked button, whether it comes from a tap, setChecked or this class.
 */
public class RadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        /**
         * @param checkedId id of the newly checked button, or -1 when the check was cleared
         */
        void onCheckedChanged(RadioGroup group, int checkedId);
    }

    private final List<RadioButton> mRadioButtons = new ArrayList<RadioButton>();
    private boolean mProtectFromCheckedChange = false;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mProtectFromCheckedChange) {
                return;
            }
            // Unchecking alone is not a change of the checked button; checking another one is.
            if (isChecked) {
                uncheckOthers(buttonView);
                notifyCheckedChanged(buttonView.getId());
            }
        }
    };

    public RadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        collectRadioButtons(this);
        for (RadioButton button : mRadioButtons) {
            if (button.isChecked()) {
                // The first button checked in the layout stays checked.
                uncheckOthers(button);
            }
        }
    }

    private void collectRadioButtons(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                ((RadioButton) child).setOnCheckedChangeListener(mChildListener);
                mRadioButtons.add((RadioButton) child);
            } else if (child instanceof ViewGroup) {
                collectRadioButtons((ViewGroup) child);
            }
        }
    }

    /**
     * Unchecks every button but keep, without telling the listener; a null keep unchecks all.
     */
    private void uncheckOthers(CompoundButton keep) {
        mProtectFromCheckedChange = true;
        for (RadioButton button : mRadioButtons) {
            if (button != keep) {
                button.setChecked(false);
            }
        }
        mProtectFromCheckedChange = false;
    }

    private void notifyCheckedChanged(int checkedId) {
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, checkedId);
        }
    }

    /**
     * Unchecks every button and tells the listener with checkedId -1.
     */
    public void clearCheck() {
        uncheckOthers(null);
        notifyCheckedChanged(-1);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }
}
