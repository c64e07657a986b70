/*
 * Shows one Product received as the "product" serializable extra: its picture, name, duration and
 * prices, plus slogan, description and taboo text rendered from HTML. The count picker row is
 * shown only for package products. Its value and minimum both start at the product's minimum
 * count, and each change redraws the total duration and price through mCountListener. Two radio
 * buttons switch a ViewFlipper between the description and taboo pages. Buy passes this activity's
 * own intent, which still carries the product, to OrderAddrInputActivity with the chosen count
 * added.
 */
package cn.brisadex.customer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.utils.AppMgr;
import cn.brisadex.customer.widget.NumberPicker;
import cn.brisadex.customer.widget.RadioGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ProductInfoActivity extends BaseActionBarActivity {

    private ImageView mPictureIv;
    private TextView mNameTv;
    private TextView mDurationTv;
    private TextView mMarketPriceTv;
    private TextView mPriceTv;
    private TextView mSloganTv;
    private NumberPicker mCountNp;
    private RadioGroup mDescriptionTabooRg;
    private RadioButton mDescriptionRb;
    private RadioButton mTabooRb;
    private TextView mDescriptionTv;
    private TextView mTabooTv;
    private TextView mTotalDurationTv;
    private TextView mTotalPriceTv;
    private Button mBuyBtn;
    /**
     * Read from the "product" extra in onCreate. The count listener reads it again on every picker
     * change.
     */
    private Product mProduct;

    /**
     * Totals are recomputed on every count change. Duration is truncated to int and price kept
     * to two places, then each is multiplied by the count. Example: duration 60, price 98.5 and
     * count 3 give 180 and 295.5.
     */
    private NumberPicker.OnValueChangeListener mCountListener = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int newVal) {
            mTotalDurationTv.setText(getString(R.string.total_duration, mProduct.getDuration().intValue() * newVal));
            mTotalPriceTv.setText(getString(R.string.total_price, HomeFragment.roundDouble(mProduct.getPrice() * newVal, 2)));
        }
    };
    private RadioGroup.OnCheckedChangeListener mDescriptionTabooListener = new RadioGroup.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Page 0 of the flipper holds the description and page 1 the taboo text. Any other id
            // leaves the flipper unchanged.
            switch (checkedId) {
                case R.id.description_rb:
                    ((ViewFlipper) findViewById(R.id.description_taboo_vf)).setDisplayedChild(0);
                    break;
                case R.id.taboo_rb:
                    ((ViewFlipper) findViewById(R.id.description_taboo_vf)).setDisplayedChild(1);
                    break;
            }
        }
    };
    
    private View.OnClickListener mBuyListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Reusing getIntent() forwards the original "product" extra unchanged. For a
            // non-package product the hidden picker still holds the minimum count, so that value
            // is what goes out as "count".
            startActivity(getIntent().setClass(ProductInfoActivity.this, OrderAddrInputActivity.class)
                    .putExtra("count", mCountNp.getValue()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_info);
        ActionBar actionBar = getSupportActionBar();
        // Shows the custom view and the home icon, and the icon is swapped for a back arrow. With
        // the home button enabled, taps arrive as android.R.id.home in onOptionsItemSelected,
        // which finishes the activity.
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setIcon(R.drawable.ic_ab_back);
        actionBar.setHomeButtonEnabled(true);
        // The custom title is set twice. The inflated TextView below replaces this one and is
        // centred by its layout params.
        actionBar.setCustomView(R.layout.custom_title_text);
        TextView titleTv = (TextView) getLayoutInflater().inflate(
                R.layout.custom_title_text, null);
        titleTv.setText(R.string.title_product_info_activity);
        ActionBar.LayoutParams titleLayoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.gravity = Gravity.CENTER;
        actionBar.setCustomView(titleTv, titleLayoutParams);
        
        mPictureIv = (ImageView) findViewById(R.id.picture_iv);
        mNameTv = (TextView) findViewById(R.id.name_tv);
        mDurationTv = (TextView) findViewById(R.id.duration_tv);
        mMarketPriceTv = (TextView) findViewById(R.id.market_price_tv);
        mPriceTv = (TextView) findViewById(R.id.price_tv);
        mSloganTv = (TextView) findViewById(R.id.slogan_tv);
        mCountNp = (NumberPicker) findViewById(R.id.count_np);
        mCountNp.setOnValueChangeListener(mCountListener);
        ((ViewGroup) mCountNp.getParent()).setVisibility(View.GONE);
        mDescriptionTabooRg = (RadioGroup) findViewById(R.id.description_taboo_rg);
        mDescriptionTabooRg.setOnCheckedChangeListener(mDescriptionTabooListener);
        mDescriptionRb = (RadioButton) findViewById(R.id.description_rb);
        mDescriptionRb.setChecked(true);
        mTabooRb = (RadioButton) findViewById(R.id.taboo_rb);
        mDescriptionTv = (TextView) findViewById(R.id.description_tv);
        mTabooTv = (TextView) findViewById(R.id.taboo_tv);
        mTotalDurationTv = (TextView) findViewById(R.id.total_duration_tv);
        mTotalPriceTv = (TextView) findViewById(R.id.total_price_tv);
        mBuyBtn = (Button) findViewById(R.id.buy_btn);
        mBuyBtn.setOnClickListener(mBuyListener);
        
        // When the extra is absent, none of the views below are filled and the layout keeps its
        // defaults.
        mProduct = (Product) getIntent().getSerializableExtra("product");
        if (mProduct != null) {
            ImageLoader.getInstance().displayImage("http://test.app.example/anmoshi/image/" + mProduct.getPictureId(), mPictureIv);
            mNameTv.setText(mProduct.getName());
            mDurationTv.setText(getString(R.string.duration, mProduct.getDuration()));
            mMarketPriceTv.setText("￥" + mProduct.getMarketPrice());
            mPriceTv.setText("￥" + mProduct.getPrice());
            // The slogan, description and taboo fields are parsed as HTML, so any markup in them
            // shows as styled text and not as raw tags.
            mSloganTv.setText(Html.fromHtml(mProduct.getSlogan()));
            // The value is set before the minimum, and both come from the product's minimum count.
            mCountNp.setValue(mProduct.getMinCount());
            mCountNp.setMinValue(mProduct.getMinCount());
            ((ViewGroup) mCountNp.getParent()).setVisibility(mProduct.getIsPackage() != null && mProduct.getIsPackage() ? View.VISIBLE : View.GONE);
            mDescriptionTv.setText(Html.fromHtml(mProduct.getDescription()));
            mTabooTv.setText(Html.fromHtml(mProduct.getTaboo()));
            // Package totals use the picker's starting value. For example, duration 45, price 88.8
            // and minimum count 2 give a total of 90 and a price of 177.6, rounded to two places.
            if (mProduct.getIsPackage() != null && mProduct.getIsPackage()) {
                mTotalDurationTv.setText(getString(R.string.total_duration, mProduct.getDuration().intValue() * mCountNp.getValue()));
                mTotalPriceTv.setText(getString(R.string.total_price, HomeFragment.roundDouble(mProduct.getPrice() * mCountNp.getValue(), 2)));
            } else {
                // The non-package case uses a count of 1 and shows the price unrounded. For
                // example, duration 45 and price 88.8 give 45 and 88.8.
                mTotalDurationTv.setText(getString(R.string.total_duration, mProduct.getDuration().intValue() * 1));
                mTotalPriceTv.setText(getString(R.string.total_price, mProduct.getPrice()));
            }
            
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.home_page_menu, menu);
        final SupportMenuItem signInItem = (SupportMenuItem) menu.findItem(R.id.menu_sign_in);
        // The sign-in item shows a custom action view, which does not send its clicks to
        // onOptionsItemSelected by itself, so this listener forwards them there by hand.
        signInItem.getActionView().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(signInItem);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP, then calls
            // AppMgr.killActivitiesExcept with MainActivity.
            case R.id.menu_sign_in:
                Intent intent = new Intent();
                intent.setClass(ProductInfoActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                AppMgr.killActivitiesExcept(MainActivity.class);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
