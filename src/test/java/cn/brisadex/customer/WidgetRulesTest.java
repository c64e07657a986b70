/*
 * Exercises the two custom widgets on their own inside a bare activity. NumberPicker is checked
 * for clamping at both bounds with tip toasts, for refusing values and bounds outside its range,
 * for how it handles typed text, and for recovering from a cleared box. StrikeThruTextView is
 * drawn once, and its paint flags are then read to confirm that the strike is added without
 * dropping the flags already set.
 */
package cn.brisadex.customer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;

import cn.brisadex.customer.widget.NumberPicker;
import cn.brisadex.customer.widget.StrikeThruTextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Rules of the shared widgets: NumberPicker's range and StrikeThruTextView's strike. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    @Test
    public void numberPickerStaysInItsRange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NumberPicker picker = new NumberPicker(activity);
        EditText input = (EditText) picker.findViewById(R.id.numberpicker_input_text);
        final List<Integer> seen = new ArrayList<Integer>();
        // Records each value the listener reports, so the last one can be checked after stepping
        // up.
        picker.setOnValueChangeListener((view, value) -> seen.add(value));
        // With tips on, each refused step shows a toast that names the bound.
        picker.setShowTips(true);
        picker.setMaxValue(7);
        picker.setMinValue(5);
        picker.setValue(5);

        // One step down from 5 is refused and shows the minimum tip.
        picker.findViewById(R.id.numberpicker_decrement_btn).performClick();
        assertEquals(5, picker.getValue());
        assertEquals("请输入一个大于5的数字", ShadowToast.getTextOfLatestToast());
        // Three steps up from 5 give 6, then 7, then a refused step that shows the maximum tip.
        for (int i = 0; i < 3; i++) {
            picker.findViewById(R.id.numberpicker_increment_btn).performClick();
        }
        assertEquals(7, picker.getValue());
        assertEquals("7", input.getText().toString());
        assertEquals("请输入一个小于7的数字", ShadowToast.getTextOfLatestToast());
        assertEquals(7, (int) seen.get(seen.size() - 1));

        // setValue and the bounds refuse what leaves the range.
        picker.setValue(8);
        picker.setValue(4);
        assertEquals(7, picker.getValue());
        // A minimum above the maximum and a maximum below the minimum are both ignored, which
        // leaves the range at 5 to 7.
        picker.setMinValue(8);
        picker.setMaxValue(4);
        assertEquals(5, picker.getMinValue());
        assertEquals(7, picker.getMaxValue());

        // Typed text out of range keeps the last value.
        input.setText("9");
        assertEquals(7, picker.getValue());
        input.setText("6");
        assertEquals(6, picker.getValue());

        // A cleared box, then a step: back inside the range at its start, not at its far end.
        input.setText("");
        // An empty box reads back as the minimum, 5.
        assertEquals(5, picker.getValue());
        picker.findViewById(R.id.numberpicker_increment_btn).performClick();
        // A step up from the cleared box lands on 5, the start of the range, rather than moving on
        // to 6.
        assertEquals(5, picker.getValue());
        assertEquals("5", input.getText().toString());
    }

    @Test
    public void strikeThruKeepsTheOtherPaintFlags() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StrikeThruTextView price = new StrikeThruTextView(activity);
        price.setText("￥168");
        price.setPaintFlags(price.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        price.measure(0, 0);
        price.layout(0, 0, price.getMeasuredWidth(), price.getMeasuredHeight());
        // The flags are read only after a full draw onto a bitmap-backed canvas.
        price.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        int flags = price.getPaintFlags();
        assertTrue("struck through", (flags & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue("anti-alias kept", (flags & Paint.ANTI_ALIAS_FLAG) != 0);
        assertTrue("underline kept", (flags & Paint.UNDERLINE_TEXT_FLAG) != 0);
    }
}
