/*
 * Builds the personal-center tab: rows that open account screens, plus the user's phone number and
 * avatar. Login state lives in the static MassageCApplication.sUser, and most rows check it and
 * send a logged-out user to the login screen instead. On each resume the fragment resets the
 * host's action bar title. When a user is present, it shows the cached phone and avatar, then
 * refreshes them from the "me" endpoint. Logging out goes through a confirm dialog whose buttons
 * call back into this fragment, which deletes the saved user, clears sUser and resets the header.
 */
package cn.brisadex.customer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.brisadex.customer.MassageCApplication;
import cn.brisadex.customer.R;
import cn.brisadex.customer.db.Dao;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.User;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.Toaster;
import cn.brisadex.customer.utils.Utils;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;

public class MyFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener {

    private static final String TAG = MyFragment.class.getSimpleName();
    /**
     * Each row is a clickable LinearLayout, and all rows share onClick below, which dispatches on
     * the view id.
     */
    private LinearLayout mInfo, mVIP, mCoupon, mCollect, mRecord, mAbout, mUpdate, mQuit;
    private TextView mName;
    private ImageView mIcon;
    /**
     * The host activity, captured in onAttach and used for intents, toasts, dialogs and the Dao.
     */
    private Activity mContext;

    /**
     * Stores the position under the "position" argument key, set before the fragment is attached.
     */
    public static MyFragment newInstance(int position) {
        MyFragment frag = new MyFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "onAttach");
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my, container, false);
        // Lets this fragment take part in the options menu, which onCreateOptionsMenu empties.
        setHasOptionsMenu(true);
        // initView must run first, because initEvent sets listeners on the fields that initView
        // fills.
        initView(rootView);
        initEvent();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The about and version rows work without a login; every other id falls through to the
        // login check.
        if (v.getId() == R.id.id_my_we) {
            startActivity(new Intent(mContext, MyAboutActivity.class));
        } else if (v.getId() == R.id.id_my_update) {
            // Shows only the installed version name taken from the app itself; no request is made.
            Toast.makeText(mContext, "当前版本" + Utils.getAppVersionName(mContext), Toast.LENGTH_SHORT)
                    .show();
        } else {
            // With no user, any remaining row opens the login screen and shows a not-logged-in
            // toast instead of doing its own action.
            if (MassageCApplication.sUser == null) {
                startActivity(new Intent(mContext, LoginActivity.class));
                Toaster.showShort(mContext, "您尚未登录");
            } else {
                switch (v.getId()) {
                    case R.id.id_my_info:
                        startActivity(new Intent(mContext, MySettingActivity.class));
                        break;
                    case R.id.id_my_vip:
                        startActivity(new Intent(mContext, MyVIPActivity.class));
                        break;
                    case R.id.id_my_coupon:
                        startActivity(new Intent(mContext, MyCouponListActivity.class));
                        break;
                    case R.id.id_my_collect:
                        startActivity(new Intent(mContext, MyCollectListActivity.class));
                        break;
                    case R.id.id_my_record:
                        Intent newIntent = new Intent(mContext, MyRecordActivity.class);
                        startActivity(newIntent);
                        break;

                    case R.id.id_my_we:
                        startActivity(new Intent(mContext, MyAboutActivity.class));
                        break;

                    case R.id.id_my_quit:
                        quit();
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // 确定
                new Dao(mContext).delUser();
                MassageCApplication.sUser = null;
                mName.setText("未登录");
                mQuit.setVisibility(View.GONE);
                dialog.dismiss();
                mName.setText("未登录");
                mIcon.setImageResource(R.drawable.ic_my_default_icon);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // 取消
                dialog.dismiss();
                break;
        }
    }

    /**
     * Does not log out by itself; only the positive-button path in onClick(DialogInterface, int)
     * does.
     */
    private void quit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("确认退出吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确定", this);
        builder.setNegativeButton("取消", this);
        builder.create().show();

    }

    private void initEvent() {
        mInfo.setOnClickListener(this);
        mVIP.setOnClickListener(this);
        mCoupon.setOnClickListener(this);
        mCollect.setOnClickListener(this);
        mRecord.setOnClickListener(this);
        mUpdate.setOnClickListener(this);
        mAbout.setOnClickListener(this);
        mQuit.setOnClickListener(this);
    }

    private void initView(final View rootView) {
        mInfo = (LinearLayout) rootView.findViewById(R.id.id_my_info);
        mVIP = (LinearLayout) rootView.findViewById(R.id.id_my_vip);
        mCoupon = (LinearLayout) rootView.findViewById(R.id.id_my_coupon);
        mCollect = (LinearLayout) rootView.findViewById(R.id.id_my_collect);
        mRecord = (LinearLayout) rootView.findViewById(R.id.id_my_record);
        mAbout = (LinearLayout) rootView.findViewById(R.id.id_my_we);
        mUpdate = (LinearLayout) rootView.findViewById(R.id.id_my_update);
        mName = (TextView) rootView.findViewById(R.id.id_my_info_name);
        mIcon = (ImageView) rootView.findViewById(R.id.id_my_info_icon);
        mQuit = (LinearLayout) rootView.findViewById(R.id.id_my_quit);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Casts the host to ActionBarActivity, so the fragment must sit in one; the title is set
        // again on every resume.
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.custom_title_text);
        TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.title_tv);
        title.setText("个人中心");
        // The cached user is shown at once, and getUserInfo may replace the values when its
        // response arrives.
        User user = MassageCApplication.sUser;
        if (user != null) {
            getUserInfo();
            mQuit.setVisibility(View.VISIBLE);
            mName.setText(user.getPhone());
            // The avatar address is a fixed image base followed by the avatar name stored on the
            // user.
            ImageLoader.getInstance().displayImage("http://test.massage.example/anmoshi/image/" + user.getAvatar(),
                    mIcon);
        } else {
            mQuit.setVisibility(View.GONE);
        }
    }

    private void getUserInfo() {
        MassageCRestClient.get("me", null, new MassageCBaseJsonHttpResponseHandler<User, String>() {
            @Override
            public void onSuccess(JsonRet<User> ret) {
                // Only a non-null response with non-null data replaces the user; the new copy goes
                // to sUser, the Dao and the header.
                if (ret != null) {
                    User user = ret.getData();
                    // A log-out while the request ran stays: the user is not restored.
                    if (user != null && MassageCApplication.sUser != null) {
                        MassageCApplication.sUser = user;
                        new Dao(mContext).saveUser(user);
                        mName.setText(user.getPhone());
                        ImageLoader.getInstance().displayImage(
                                "http://test.massage.example/anmoshi/image/" + user.getAvatar(), mIcon);
                    }
                }
            }

            @Override
            public void onNotLoggedIn(JsonRet<String> ret) {
            }

            @Override
            public void onFailure(JsonRet<String> ret) {
            }

            @Override
            public Type getRightType() {
                return new TypeToken<JsonRet<User>>() {
                }.getType();
            }

            @Override
            public Type getErrorType() {
                return new TypeToken<JsonRet<String>>() {
                }.getType();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the menu items already added, so this tab shows none.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
