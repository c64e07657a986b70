/*
 * Shows the signed-in customer's coupon list and lets them redeem a code typed into four boxes.
 * The list is fetched from the "coupon" endpoint on every resume, and again after a successful
 * redemption, and refills one shared adapter. The four EditTexts act as one input. A watcher
 * uppercases each box, moves forward once a box holds four characters, and moves back when a box
 * is emptied; onKeyDown makes the same backward move on delete. Pressing the convert button copies
 * the trimmed boxes into the number fields and checks them, and only then posts the joined code.
 */
package cn.brisadex.customer.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Coupon;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.Toaster;
import cn.brisadex.customer.utils.Utils;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.List;

public class MyCouponListActivity extends BaseActionBarActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    // UI
    private ListView mCouponList;
    private Button myConvertBtn;
    /**
     * The four boxes hold one code split into four groups, and the groups are joined in the order
     * one to four.
     */
    private EditText mOneTextView;
    private EditText mTwoTextView;
    private EditText mThreeTextView;
    private EditText mFourTextView;
    /**
     * Created once in initView with no initial data, and attached to the list only when coupon
     * data arrives.
     */
    private CouponAdapter mCouponAdapter;

    // num
    private String numberOne;
    /**
     * Like numberOne, these are filled from the trimmed boxes in onClick just before
     * postExchangeCoupon reads them, and they keep their old values between clicks.
     */
    private String numberTwo;
    private String numberThree;
    private String numberFour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_coupon);
        initActionBar();
        initView();
        // initView must run before initEvent, because initEvent adds listeners to the views that
        // initView looks up.
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate reloads the list each time the screen comes back
        // to the foreground.
        getCouponData();
    }

    private void getCouponData() {
        // The type arguments give the parsed body for success (a coupon list) and for the failure
        // and not-logged-in callbacks (a String).
        MassageCRestClient.get("coupon", null, new MassageCBaseJsonHttpResponseHandler<List<Coupon>, String>() {
            @Override
            public void onSuccess(JsonRet<List<Coupon>> ret) {
                // The adapter is cleared before addAll, so a reload starts from an empty adapter
                // instead of adding to the coupons from an earlier resume.
                mCouponAdapter.clear();
                mCouponList.setAdapter(mCouponAdapter);
                mCouponAdapter.addAll(ret.getData());
            }

            @Override
            public void onNotLoggedIn(JsonRet<String> ret) {
            }

            @Override
            public void onFailure(JsonRet<String> ret) {
                Toaster.showShort(mContext, "服务器挂了");
            }

            @Override
            public Type getRightType() {
                // The anonymous TypeToken subclass keeps the full generic type
                // JsonRet<List<Coupon>>, which erasure would otherwise lose, so Gson can parse the
                // list elements as Coupon.
                return new TypeToken<JsonRet<List<Coupon>>>() {
                }.getType();
            }

            @Override
            public Type getErrorType() {
                return new TypeToken<JsonRet<String>>() {
                }.getType();
            }
        });
    }

    /**
     * Requires onClick to have set the four number fields first; this method does not read the
     * EditTexts itself.
     */
    private void postExchangeCoupon() {
        RequestParams params = new RequestParams();
        // Example: groups ab12, cd34, ef56 and gh78 are joined with hyphens and uppercased to
        // AB12-CD34-EF56-GH78.
        String code = numberOne + "-" + numberTwo + "-" + numberThree + "-" + numberFour;
        code = code.toUpperCase();
        params.put("code", code);
        MassageCRestClient.post("exchange_coupon", params,
                new MassageCBaseJsonHttpResponseHandler<String, String>() {
                    @Override
                    public void onSuccess(JsonRet<String> ret) {
                    	// The server's message is shown as it is, then the list is reloaded so a
                    	// newly redeemed coupon appears.
                    	Toaster.showShort(MyCouponListActivity.this, ret.getData());
                    	getCouponData();
                    }

                    @Override
                    public void onFailure(JsonRet<String> ret) {
                        // On failure, the data string of the error body is the message shown.
                        Toaster.showShort(MyCouponListActivity.this, ret.getData());
                    }

                    @Override
                    public void onNotLoggedIn(JsonRet<String> ret) {
                        System.out.println(ret);
                    }

                    @Override
                    public Type getRightType() {
                        return new TypeToken<JsonRet<String>>() {
                        }.getType();
                    }

                    @Override
                    public Type getErrorType() {
                        return new TypeToken<JsonRet<String>>() {
                        }.getType();
                    }
                });
    }


    private void initActionBar() {
        ActionBar mActionBar = getSupportActionBar();
        // Shows a custom title view plus the home icon; the back icon acts as the home button,
        // which onOptionsItemSelected turns into finish.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        mActionBar.setIcon(R.drawable.ic_ab_back);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setCustomView(R.layout.custom_title_text);
        TextView title = (TextView) mActionBar.getCustomView().findViewById(R.id.title_tv);
        title.setText(R.string.title_coupor_list_activity);
    }

    private void initView() {
        mCouponList = (ListView) findViewById(R.id.id_coupon_list_lv);
        myConvertBtn = (Button) findViewById(R.id.id_my_vip_convert_btn);
        mOneTextView = (EditText) findViewById(R.id.id_my_convert_numben_one);
        mTwoTextView = (EditText) findViewById(R.id.id_my_convert_numben_two);
        mThreeTextView = (EditText) findViewById(R.id.id_my_convert_numben_three);
        mFourTextView = (EditText) findViewById(R.id.id_my_convert_numben_four);

        mCouponAdapter = new CouponAdapter(this, null);

    }

    private void initEvent() {
        mOneTextView.addTextChangedListener(new TextWatcher(mOneTextView));
        mTwoTextView.addTextChangedListener(new TextWatcher(mTwoTextView));
        mThreeTextView.addTextChangedListener(new TextWatcher(mThreeTextView));
        mFourTextView.addTextChangedListener(new TextWatcher(mFourTextView));

        mCouponList.setOnItemClickListener(this);
        myConvertBtn.setOnClickListener(this);

        mOneTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
    }


    /**
     * One instance is created per box, each bound to the EditText it watches, so the switch
     * statements can tell which box changed.
     */
    private class TextWatcher implements android.text.TextWatcher {
        private EditText mEditText;

        public TextWatcher(EditText editText) {
            this.mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Removing the listener before setText keeps the uppercase rewrite from calling this
            // method again for its own change; the listener is added back afterward.
            mEditText.removeTextChangedListener(this);
            mEditText.setText(s.toString().toUpperCase());
            // setText replaces the content, so the cursor is placed at the end again for continued
            // typing.
            mEditText.setSelection(s.toString().length());

            mEditText.addTextChangedListener(this);
            // A box that is blank after trimming sends focus to the previous box; box one has no
            // previous box and falls to default.
            if (s.toString().trim().equals("")) {
                switch (mEditText.getId()) {
                    case R.id.id_my_convert_numben_two:
                        ((EditText) findViewById(R.id.id_my_convert_numben_one)).requestFocus();
                        break;
                    case R.id.id_my_convert_numben_three:
                        ((EditText) findViewById(R.id.id_my_convert_numben_two)).requestFocus();
                        break;
                    case R.id.id_my_convert_numben_four:
                        ((EditText) findViewById(R.id.id_my_convert_numben_three)).requestFocus();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Four characters fill a group, so focus moves to the next box; box four has no case
            // in the switch and keeps focus.
            if (s.length() >= 4 && mEditText != null) {
                int id = mEditText.getId();
                switch (id) {
                    case R.id.id_my_convert_numben_one:
                        ((EditText) findViewById(R.id.id_my_convert_numben_two)).requestFocus();
                        break;
                    case R.id.id_my_convert_numben_two:
                        ((EditText) findViewById(R.id.id_my_convert_numben_three)).requestFocus();
                        break;
                    case R.id.id_my_convert_numben_three:
                        ((EditText) findViewById(R.id.id_my_convert_numben_four)).requestFocus();
                        break;
                }
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the delete key is handled, and every branch still ends in super.onKeyDown, so the
        // key keeps its default handling.
        boolean isKeyCodeSupported = (keyCode == KeyEvent.KEYCODE_DEL);
        if (isKeyCodeSupported && mOneTextView.isFocused()
                && mOneTextView.getText().toString().trim().isEmpty()) {
            // first box empty: there is no previous box to move back to
        } else if (isKeyCodeSupported && mTwoTextView.isFocused()
                && mTwoTextView.getText().toString().trim().isEmpty()) {
            // Making the target focusable in both modes first lets requestFocus succeed in touch
            // mode as well.
            mOneTextView.setFocusable(true);
            mOneTextView.setFocusableInTouchMode(true);
            mOneTextView.requestFocus();
        } else if (isKeyCodeSupported && mThreeTextView.isFocused()
                && mThreeTextView.getText().toString().trim().isEmpty()) {
            mTwoTextView.setFocusable(true);
            mTwoTextView.setFocusableInTouchMode(true);
            mTwoTextView.requestFocus();
        } else if (isKeyCodeSupported && mFourTextView.isFocused()
                && mFourTextView.getText().toString().trim().isEmpty()) {
            mThreeTextView.setFocusable(true);
            mThreeTextView.setFocusableInTouchMode(true);
            mThreeTextView.requestFocus();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_my_vip_convert_btn:

                // The trimmed values are the ones checked and sent, so leading or trailing spaces
                // never become part of the code.
                numberOne = mOneTextView.getText().toString().trim();
                numberTwo = mTwoTextView.getText().toString().trim();
                numberThree = mThreeTextView.getText().toString().trim();
                numberFour = mFourTextView.getText().toString().trim();
                // Any empty group gets the empty-code toast; otherwise all four groups must be
                // exactly four characters. Example: ABCD, EFGH, IJK, LMNO fails the length check
                // and shows the invalid-code toast without sending a request.
                if (TextUtils.isEmpty(numberOne) || TextUtils.isEmpty(numberTwo)
                        || TextUtils.isEmpty(numberThree) || TextUtils.isEmpty(numberFour)) {
                    Toaster.showShort(this, "兑换码不能为空");
                } else if ((numberOne.length() == 4) && (numberTwo.length() == 4)
                        && (numberThree.length() == 4) && (numberFour.length() == 4)) {
                    postExchangeCoupon();
                } else {
                    Toaster.showShort(this, "兑换码不正确");
                }
                break;
            default:
                break;
        }


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Hides the keyboard from the focused box, if there is one, before closing the
                // screen.
                if (getCurrentFocus() != null) {
                    Utils.hideSoftInput(getCurrentFocus());
                }
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
