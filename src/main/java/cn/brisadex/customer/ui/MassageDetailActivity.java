/*
 * Shows one technician's profile, ratings and products, and lets the user pick a product and a
 * count to start an order. The Massage passed in the launching intent is shown at once. A
 * technician request then replaces it with server data, while a second request fills the product
 * adapter below the profile header. Tapping a product row opens a bottom popup whose number picker
 * drives the duration and price totals; its place button checks login and count, then hands
 * technician, product and count to the address screen. The favourite box flips as soon as it is
 * tapped, and the favourite request's callbacks then set its final state.
 */
package cn.brisadex.customer.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.brisadex.customer.R;
import cn.brisadex.customer.db.Dao;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.entity.User;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.social.SocialService;
import cn.brisadex.customer.utils.AppMgr;
import cn.brisadex.customer.utils.Toaster;
import cn.brisadex.customer.widget.ExpandableTextView;
import cn.brisadex.customer.widget.NumberPicker;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Views registered with this instance are dispatched by view id in onClick(View), and product row
 * taps arrive in onItemClick.
 */
public class MassageDetailActivity extends BaseActionBarActivity implements DialogInterface.OnClickListener,
        View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Passed to setFlags, which replaces every other flag on the intent to the address screen, so
     * that intent's flags equal exactly this value when the order starts here.
     */
    public final static int ORDER_FROM_MASSAGE_FLAG = 16;//从推拿师详细页面预约

    private ImageView mHeadImage; //头像
    private TextView mNameTv; //名字
    private TextView mCountTv; //服务单数
    private TextView mLevelNameTv; //级别
    private TextView mTimeTv; //预订时间
    private TextView mDistanceTv; //距离
    private TextView mMessageTv; //资质认证
    private TextView mServiceTv; //服务范围
    private ExpandableTextView mDescriptionTv; //说明
    private TextView mExpandableTv;
    private CheckBox cbCollection;
    private TextView mCommentCountTv; //全部评价
    private TextView mAppraiseTv; //+%好评率
    private TextView mMajorTv; //专业水准
    private TextView mCommunicateTv; //沟通能力
    private TextView mOntimeTv; //是否准时

    private ListView mProductListView;
    private MassageDetailProductAdapter mMassageDetailProductAdapter;

    private LinearLayout ln_collect;

    private Button mBack;
    private Button mPlace;
    private TextView tv_unit;
    private TextView tv_durtation;
    private TextView tv_totoal_price;
    private PopupWindow modePop;

    private NumberPicker mCountNp;

    /**
     * Technician being shown, set from the "massage" extra; the favourite requests and most click
     * handlers read its id, so it has to be set before they run.
     */
    private Massage mMassage;
    /**
     * Check box of the product row last passed to showDialog; it stays null until a row is tapped,
     * and onResume only touches it while the popup is showing.
     */
    private CheckBox mSelectedRowCb;
    /**
     * Created anew on each place-button tap to look up the stored user.
     */
    private Dao mDao;

    /**
     * Product of the last tapped row; the place button sends it in the order intent, so it always
     * matches the row whose popup is open.
     */
    private Product product = null;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("RESTORE_STATE")) {
            }
        }
    };


    /**
     * Registers on mContext, and onDestroy unregisters the same receiver on the same context, so
     * the two calls stay paired.
     */
    public void registerBroadcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("RESTORE_STATE");
        // 注册广播
        mContext.registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.massage_detail);

        // The custom view is first set from the layout resource and then replaced by a freshly
        // inflated title view with centred layout params; only the second one is shown.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setIcon(R.drawable.ic_ab_back);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setCustomView(R.layout.custom_title_text);

        //获取标题文字视图
        TextView titleText = (TextView) getLayoutInflater().inflate(R.layout.custom_title_text, null);
        titleText.setText(R.string.title_massage_detail_activity);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        //将标题文字视图添加到自定义视图中
        actionBar.setCustomView(titleText, lp);

        mProductListView = (ListView) findViewById(R.id.product_list_lv);
        // Single choice mode keeps a tapped product row marked; onResume and the popup's dismiss
        // listener call clearChoices to drop the mark.
        mProductListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mProductListView.setOnItemClickListener(this);
        // Header
        View headerView = getLayoutInflater().inflate(R.layout.massage_detail_header, null);

        mHeadImage = (ImageView) headerView.findViewById(R.id.image_head);
        mNameTv = (TextView) headerView.findViewById(R.id.tv_name);
        mCountTv = (TextView) headerView.findViewById(R.id.tv_count);
        mLevelNameTv = (TextView) headerView.findViewById(R.id.tv_grade);
        mTimeTv = (TextView) headerView.findViewById(R.id.tv_time);
        mTimeTv.setOnClickListener(this);
        mDistanceTv = (TextView) headerView.findViewById(R.id.tv_distance);
        mMessageTv = (TextView) headerView.findViewById(R.id.tv_message);
        mMessageTv.setOnClickListener(this);
        mServiceTv = (TextView) headerView.findViewById(R.id.tv_service);

        mDescriptionTv = (ExpandableTextView) headerView.findViewById(R.id.expand_text_view);
        mDescriptionTv.setText(getString(R.string.massage_description_dummy_text));
        mExpandableTv = (TextView) headerView.findViewById(R.id.expandable_text);
        cbCollection = (CheckBox) headerView.findViewById(R.id.cb_collection);
        ln_collect = (LinearLayout) headerView.findViewById(R.id.ln_collect);
        ln_collect.setOnClickListener(this);

        mCommentCountTv = (TextView) headerView.findViewById(R.id.tv_c_count);
        mAppraiseTv = (TextView) headerView.findViewById(R.id.tv_appraise);
        mAppraiseTv.setOnClickListener(this);
        mMajorTv = (TextView) headerView.findViewById(R.id.tv_major);
        mCommunicateTv = (TextView) headerView.findViewById(R.id.tv_communicate);
        mOntimeTv = (TextView) headerView.findViewById(R.id.tv_on_time);

        // The header is added before setAdapter, which older ListView versions require, and it
        // shifts item positions by the header count, which onItemClick subtracts.
        mProductListView.addHeaderView(headerView);
        mMassageDetailProductAdapter = new MassageDetailProductAdapter(this, null);
        mProductListView.setAdapter(mMassageDetailProductAdapter);

        findViewById(R.id.massage_share_btn).setOnClickListener(this);
        //预约按钮
        findViewById(R.id.order_btn).setOnClickListener(this);

        // When the extra is missing, no header data is shown and nothing is fetched, but the popup
        // and the receiver are still set up.
        mMassage = (Massage) getIntent().getSerializableExtra("massage");

        if (mMassage != null) {
            // The passed copy fills the header at once; the detail request later overwrites it
            // while the product request fills the list, and the two may finish in either order.
            refresh(mMassage);
            getMassageDetail(mMassage.getId());
            getProListData(mMassage.getId());
        }

        // onResume reads modePop, and onCreate always runs before it, so the popup exists by then.
        popOfShowMode();
        registerBroadcastReceiver();
    }

    /**
     * Copies the technician into the header views; a null argument changes nothing. The order
     * count is good plus bad plus normal ratings, so 7, 2 and 1 give "10单".
     */
    private void refresh(Massage massage) {
        if (massage != null) {
            // The avatar path is appended to a fixed image base address, and ImageLoader loads the
            // picture into the head view asynchronously.
            ImageLoader.getInstance().displayImage("http://test.app.example/anmoshi/image/" + massage.getAvatar(),
                    mHeadImage);
            mNameTv.setText(massage.getName());
            mCountTv.setText((massage.getGoodCount() + massage.getBadCount() + massage.getNormalCount()) + "单");
            mLevelNameTv.setText("等级:" + massage.getLevelName());
            mDistanceTv.setText(massage.getUserDistance() + "");
            mServiceTv.setText(massage.getServiceArea());
            mExpandableTv.setText(massage.getDescription());
            // No checked-change listener is attached to this box, so setChecked here only updates
            // the display and starts no favourite request.
            cbCollection.setChecked(massage.getIsFavorite());

            int count = massage.getCommentsCount();
            mCommentCountTv.setText("全部评价" + "(" + count + ")");
            // 好评率（百分比）
            int good = 100;
            if ((massage.getGoodCount() + massage.getBadCount() + massage.getNormalCount()) != 0) {
                good = (massage.getGoodCount() * 100) / (massage.getGoodCount() + massage.getBadCount() + massage.getNormalCount());
            }
            mAppraiseTv.setText(good + "%好评率");

            // Each score is rounded to one decimal, so 4.25 shows as 4.3.
            mMajorTv.setText(roundDouble(massage.getProScore(), 1) + "");
            mCommunicateTv.setText(roundDouble(massage.getComScore(), 1) + "");
            mOntimeTv.setText(roundDouble(massage.getIntimeScore(), 1) + "");
        }
    }

    /**
     * Fetches technician/{id}. On success the returned data re-renders the header through refresh;
     * not-logged-in and failure answers leave the first display unchanged.
     */
    private void getMassageDetail(Integer id) {
        MassageCRestClient.get("technician/" + id, null,
                new MassageCBaseJsonHttpResponseHandler<Massage, String>() {
                    @Override
                    public void onNotLoggedIn(JsonRet<String> ret) {
                    }

                    @Override
                    public void onSuccess(JsonRet<Massage> ret) {
                        // A null response skips refresh, and refresh itself skips null data, so an
                        // empty answer keeps the passed copy on screen.
                        if (ret != null) {
                            refresh(ret.getData());
                        }
                    }

                    @Override
                    public void onFailure(JsonRet<String> ret) {
                    }

                    // The two type tokens match the JsonRet parameter types of onSuccess (Massage
                    // data) and of the error callbacks (String data).
                    @Override
                    public Type getRightType() {
                        return new TypeToken<JsonRet<Massage>>() {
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
     * Builds the order popup once; showDialog later shows it and fills it for each tapped product,
     * and the place and back buttons defined here act on whatever showDialog last set.
     */
    private void popOfShowMode() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.onekey_order_popupwindow, null);

        modePop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);

        // Older platform versions need a background drawable before an outside touch dismisses a
        // popup; because the popup is focusable, back also dismisses it, and each dismissal runs
        // the reset listener.
        modePop.setBackgroundDrawable(new BitmapDrawable());
        modePop.setOutsideTouchable(true);

        // Resets the list selection and the tapped row's check box. showDialog assigns
        // mSelectedRowCb before the popup can be shown.
        modePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mProductListView.clearChoices();
                mSelectedRowCb.setChecked(false);
            }
        });

        mBack = (Button) view.findViewById(R.id.btn_back);
        mBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unchecks the row box and dismisses the popup; the dismiss listener then unchecks
                // it again and clears the list choice.
                mSelectedRowCb.setChecked(false);
                modePop.dismiss();
            }
        });
        mPlace = (Button) view.findViewById(R.id.btn_place);
        mPlace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Three outcomes: with no stored user the login screen opens with a toast; a
                // visible picker below 1 is refused; otherwise the address screen gets the
                // technician, the last tapped product and the picked count.
                mDao = new Dao(mContext);
                User user = mDao.queryUser();

                if (user == null) {
                    MassageDetailActivity.this.startActivity(new Intent(mContext,
                            LoginActivity.class));
                    Toaster.showShort(mContext, "您尚未登录");
                } else if (mCountNp.getVisibility() == View.VISIBLE && mCountNp.getValue() < 1) {
                    Toaster.showShort(mContext, "请确定数量");
                } else {
                    Intent intent = new Intent(MassageDetailActivity.this, OrderAddrInputActivity.class);
                    intent.putExtra("isComeMassage", true);
                    intent.putExtra("massage", mMassage);
                    intent.putExtra("product", product);
                    intent.putExtra("count", mCountNp.getValue());
                    intent.setFlags(ORDER_FROM_MASSAGE_FLAG);
                    startActivity(intent);
                }
            }
        });

        tv_unit = (TextView) view.findViewById(R.id.tv_price);
        tv_durtation = (TextView) view.findViewById(R.id.tv_durtation);
        tv_totoal_price = (TextView) view.findViewById(R.id.tv_totoal_price);
        mCountNp = (NumberPicker) view.findViewById(R.id.count_np);
    }


    /**
     * Coming back to this screen, for example from the address screen, unmarks the list and closes
     * any open popup with its row box unchecked.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mProductListView.clearChoices();
        if (modePop.isShowing() == true) {
            mSelectedRowCb.setChecked(false);
            modePop.dismiss();
        }
    }


    @Override
    protected void onDestroy() {
        // 解除注册的广播
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Fetches product/technician/{id} and appends the returned products to the adapter, whose rows
     * appear after the profile header.
     */
    private void getProListData(int id) {
        MassageCRestClient.get("product/technician/" + id, null,
                new MassageCBaseJsonHttpResponseHandler<List<Product>, String>() {
                    @Override
                    public void onNotLoggedIn(JsonRet<String> ret) {
                    }

                    @Override
                    public void onSuccess(JsonRet<List<Product>> ret) {
                        List<Product> products = ret.getData();
                        mMassageDetailProductAdapter.addAll(products);
                    }

                    @Override
                    public void onFailure(JsonRet<String> ret) {
                    }

                    // As in the detail request, these tokens match the callback parameter types: a
                    // Product list on success, String data on error.
                    @Override
                    public Type getRightType() {
                        return new TypeToken<JsonRet<List<Product>>>() {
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
     * Rounds half up by scaling: val times 10^precision, plus 0.5, floored, then divided back. At
     * precision 1, 4.25 gives floor(43.0)/10 = 4.3 and -4.25 gives floor(-42.0)/10 = -4.2, so
     * halves always move toward positive infinity.
     */
    public static Double roundDouble(double val, int precision) {
        Double ret = null;
        double factor = 0;
        try {
            factor = Math.pow(10, precision);
            ret = Math.floor(val * factor + 0.5) / factor;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;

    }

    /**
     * Dispatches by view id; the technician cases read mMassage's id, and an id without a case
     * does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_time:
                startActivity(new Intent(this, OrderTimePickActivity.class).putExtra("massage_id",mMassage.getId()));
                break;
            case R.id.tv_message:
                Intent it = new Intent(this, CertificationActivity.class);
                Bundle b = new Bundle();
                // CertificationActivity receives the id as a String under "massageId", while the
                // time and comment screens get the id itself under "massage_id" and "id".
                b.putString("massageId", mMassage.getId() + "");
                it.putExtras(b);
                Log.i("1", "id=" + mMassage.getId());
                startActivity(it);
                break;
            case R.id.ln_collect:
                // The box flips before the request so the tap shows at once, and favorite's
                // callbacks set the final state. For example, an unchecked box becomes checked, a
                // POST is sent, and a failed POST unchecks it again.
                if (!cbCollection.isChecked()) {
                    cbCollection.setChecked(true);
                    favorite(true);
                }else{
                    cbCollection.setChecked(false);
                    favorite(false);
                }
                break;

            case R.id.massage_share_btn:
                if (mMassage != null) {
                    // The positive button shares to WEIXIN and the neutral button to
                    // WEIXIN_CIRCLE; the dialog has no negative button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage("点赞，强烈推荐此推拿师！");
                    builder.setPositiveButton("推荐给好友", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           share(mMassage, SHARE_MEDIA.WEIXIN);
                        }
                    });
                    builder.setNeutralButton("推荐到朋友圈", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            share(mMassage, SHARE_MEDIA.WEIXIN_CIRCLE);
                        }
                    });

                    builder.show();
                }
                break;
            case R.id.tv_appraise:
                startActivity(new Intent(this, AllCommentActivity.class).putExtra("id", mMassage.getId()));
                break;
        }
    }

    /**
     * The title is name and level name joined by a dash, the image is the avatar, and the link
     * carries the technician id; only completion code 200 shows a toast, and any other code passes
     * silently.
     */
    private void share(Massage massage, SHARE_MEDIA shareMedia) {
        SocialService.share(this, null, massage.getName() + "-" + massage.getLevelName(),
                new UMImage(mContext, "http://test.app.example/anmoshi/image/" + massage.getAvatar()),
                "http://test.app.example/anmoshi/customer/rubberDetail.html?id=" + massage.getId(),
                shareMedia, new SocializeListeners.SnsPostListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                if (eCode == 200) {
                    Toaster.showShort(mContext, "分享完成");
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_page_menu, menu);

        final MenuItem menuItem = menu.findItem(R.id.menu_sign_in);

        // Taps on an item's action view are not routed to onOptionsItemSelected, so this listener
        // forwards them itself.
        SupportMenuItem menuItem4support = (SupportMenuItem) menuItem;
        menuItem4support.getActionView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled cases still return super's result. menu_sign_in uses
        // FLAG_ACTIVITY_CLEAR_TOP, so an existing MainActivity is brought forward and the
        // activities above it are closed.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_sign_in://回到首页
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                AppMgr.killActivitiesExcept(MainActivity.class);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions count header rows first: with one header, position 0 is the profile and is
        // ignored, while position 3 maps to product index 2.
        int headerCount = mProductListView.getHeaderViewsCount();
        if (headerCount > 0) {
            if (position <= (headerCount - 1)) {
                return;
            }
            // The product is stored in the field before showDialog runs, so the place button
            // orders the row that opened the popup.
            product = mMassageDetailProductAdapter.getList().get(position - headerCount);
            showDialog(product, view);
        } else {
            product = mMassageDetailProductAdapter.getList().get(position);
            showDialog(product, view);
        }

        boolean isShowing = modePop.isShowing();
        if(isShowing == true){

        }

    }

    /**
     * Toggles the popup. v is the tapped row, and its check box becomes mSelectedRowCb. On open,
     * the picker is reset to the product's range (minimum count up to Integer.MAX_VALUE) and
     * starts at the minimum. If the popup is already showing, the tap closes it.
     */
    private void showDialog(final Product product, View v) {
        // Looks up cb_collection inside the tapped row, so this is the row's own box and not the
        // header's favourite box.
        mSelectedRowCb = (CheckBox) v.findViewById(R.id.cb_collection);

        if (modePop.isShowing() == false) {
            mSelectedRowCb.setChecked(true);
            modePop.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            mCountNp.setVisibility(View.VISIBLE);

            mCountNp.setPackage(product.getIsPackage());
            mCountNp.setMaxValue(Integer.MAX_VALUE);
            mCountNp.setMinValue(product.getMinCount());

            mCountNp.setValue(product.getMinCount());
        } else {
            mSelectedRowCb.setChecked(false);
            modePop.dismiss();
        }

        // A new listener is set on every call and replaces the earlier one, so totals always use
        // the product captured here. Price 99.9 picked 3 times gives the raw 299.70000000000005,
        // which shows as 299.7 after rounding; duration is multiplied the same way.
        mCountNp.setOnValueChangeListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int newValue) {
                tv_durtation.setText(getString(R.string.total_duration_onekey, product.getDuration().intValue() * newValue));
                tv_totoal_price.setText(getString(R.string.total_price_onekey, roundDouble(product.getPrice() * newValue, 2)));
            }
        });

        // Opening totals use the minimum count. Duration is cut to whole minutes first and price
        // kept to two places, e.g. price 120, duration 60, minimum 2 gives 120 minutes and 240.0
        // yuan.
        tv_unit.setText(product.getPrice() + "元");
        tv_durtation.setText(product.getDuration().intValue() * product.getMinCount().intValue() + "分钟");
        tv_totoal_price.setText(roundDouble(product.getPrice() * product.getMinCount().intValue(), 2) + "元");
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Forwards a checked change straight to favorite, which sends a POST or a DELETE depending on
     * the new state.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        favorite(isChecked);
    }

    /**
     * A POST adds the favourite and a DELETE removes it. Not being logged in opens the login
     * screen; then, as on a failure, the box goes back to the state before the tap.
     */
    private void favorite(final boolean isFavorite) {
        // Both branches hit the same path and differ only in HTTP method, success state and toast.
        // On success the shown Massage is updated and broadcast as REFRESH_FAVORITE, with the
        // object as its "massage" extra.
        if (isFavorite) {
            MassageCRestClient.post("customer/favorite/technician/" + mMassage.getId(), null,
                    new MassageCBaseJsonHttpResponseHandler<String, String>() {
                        @Override
                        public void onNotLoggedIn(JsonRet<String> ret) {
                            cbCollection.setChecked(!isFavorite);
                            startActivity(new Intent(mContext, LoginActivity.class));
                        }

                        @Override
                        public void onSuccess(JsonRet<String> ret) {
                            cbCollection.setChecked(true);
                            mMassage.setIsFavorite(true);
                            mContext.sendBroadcast(new Intent("REFRESH_FAVORITE").putExtra("massage", mMassage));
                            Toast.makeText(MassageDetailActivity.this, R.string.collection_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(JsonRet<String> ret) {
                            // The box flipped before the answer goes back.
                            cbCollection.setChecked(!isFavorite);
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
        } else {
            MassageCRestClient.delete(this, "customer/favorite/technician/" + mMassage.getId(), null, null,
                    new MassageCBaseJsonHttpResponseHandler<String, String>() {
                        @Override
                        public void onNotLoggedIn(JsonRet<String> ret) {
                            cbCollection.setChecked(!isFavorite);
                            startActivity(new Intent(mContext, LoginActivity.class));
                        }

                        @Override
                        public void onSuccess(JsonRet<String> ret) {
                            cbCollection.setChecked(false);
                            mMassage.setIsFavorite(false);
                            mContext.sendBroadcast(new Intent("REFRESH_FAVORITE").putExtra("massage", mMassage));
                            Toast.makeText(MassageDetailActivity.this, R.string.cancel_collection_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(JsonRet<String> ret) {
                            // The box flipped before the answer goes back.
                            cbCollection.setChecked(!isFavorite);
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
    }
}
