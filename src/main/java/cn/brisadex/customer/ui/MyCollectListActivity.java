/*
 * Shows the customer's favourite technicians, loading them from the server once in onCreate, and
 * lets the user unfavourite one or open its detail screen. The adapter starts empty and
 * getCollectData fills it. Row buttons reach mInterface: onClickA asks for confirmation, sends a
 * delete request and removes the row by id on success, and onClickB opens the detail screen with
 * the Massage as an extra. The back icon finishes the activity.
 */
package cn.brisadex.customer.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.interfaces.CollectListenInterface;
import cn.brisadex.customer.utils.Toaster;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public class MyCollectListActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener{

    private ListView myCollectList;
    private MyCollectAdapter adapter;
    /**
     * Row callbacks from MyCollectAdapter; onClickC is part of the interface and does nothing
     * here.
     */
    private CollectListenInterface mInterface=new CollectListenInterface(){
        @Override
        public void onClickA(final int id,final int position) {
            // Asks first; only 确定 deletes the favourite on the server.
            AlertDialog.Builder builder = new AlertDialog.Builder(MyCollectListActivity.this);
            builder.setMessage("确认取消收藏吗？");
            builder.setTitle("提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The technician id is appended to the favourite path; for example id 7 gives
                    // customer/favorite/technician/7.
                    MassageCRestClient.delete(MyCollectListActivity.this, "customer/favorite/technician/" + id,null,null, new MassageCBaseJsonHttpResponseHandler<String,String>() {

                        @Override
                        public void onSuccess(JsonRet<String> ret) {
                            // Removes the technician's row by id: rows may have moved since
                            // binding.
                            for (int i = 0; i < adapter.getCount(); i++) {
                                // The index found here is passed to adapter.remove, so only the
                                // first row with a matching id is removed.
                                if (adapter.getItem(i).getId() == id) {
                                    adapter.remove(i);
                                    break;
                                }
                            }
                        }

                        // A failed or not-logged-in delete leaves the list as it is and shows
                        // nothing.
                        @Override
                        public void onFailure(JsonRet<String> ret) {

                        }

                        @Override
                        public void onNotLoggedIn(JsonRet<String> ret) {

                        }

                        @Override
                        public Type getErrorType() {
                            return new TypeToken<JsonRet<String>>() {
                            }.getType();
                        }

                        @Override
                        public Type getRightType() {
                            return new TypeToken<JsonRet<String>>() {
                            }.getType();
                        }
                    });
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        @Override
        public void onClickB(Massage massage) {
            // The tapped Massage is passed under the key massage, so the Massage type must be
            // storable as an intent extra.
            startActivity(new Intent(MyCollectListActivity.this, MassageDetailActivity.class)
            .putExtra("massage", massage));
        }

        @Override
        public void onClickC(Product product, View view) {

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_collect_list);
        initActionBar();
        myCollectList = (ListView) findViewById(R.id.id_collect_list);
        // The adapter starts with a null list; rows appear only after getCollectData succeeds.
        adapter = new MyCollectAdapter(this,null,mInterface);
        myCollectList.setAdapter(adapter);
        getCollectData();
    }

    private void initActionBar() {
        final ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setIcon(R.drawable.ic_ab_back);
        mActionBar.setCustomView(R.layout.custom_title_text);
        // getCustomView returns the title layout set on the line above, so title_tv is looked up
        // inside it.
        final TextView customTitleTv = (TextView) mActionBar.getCustomView().findViewById(R.id.title_tv);
        customTitleTv.setText(R.string.title_my_collect_list_activity);
    }

    private void getCollectData() {
        // The handler parses the body itself in parseResponse, and onSuccess casts the parsed
        // object back to a JsonRet holding a Massage list.
        MassageCRestClient.get("customer/favorite/technician",null, new BaseJsonHttpResponseHandler<Object>() {
            @Override
            public void onStart() {
                Log.i("asynchttp","onStart");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
                Log.i("asynchttp","onFailure");
                // A status error thrown in parseResponse is reported here, so the toast shows the
                // server's data text.
                if (throwable != null) {
                    Toaster.showShort(MyCollectListActivity.this, throwable.getMessage());
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonData, Object response) {
                Log.i("asynchttp", "onSuccess");
                // Only HTTP 200 with a parsed body fills the adapter; any other status is ignored.
                if (statusCode == HttpStatus.SC_OK) {
                    if (response != null) {
                        JsonRet<List<Massage>> ret = (JsonRet<List<Massage>>) response;
                        adapter.addAll(ret.getData());
                    }
                }
            }

            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                Log.i("asynchttp", "parseResponse");
                JsonParser parser = new JsonParser();
                JsonObject jsonObj = parser.parse(rawJsonData).getAsJsonObject();
                // The body must be a JSON object with a status field. Any value other than
                // REQUEST_SUCCESS throws with the data field's text; only a successful status
                // reaches the typed DefaultGson parse below.
                Integer status = jsonObj.get("status").getAsInt();
                if (status != JsonRet.REQUEST_SUCCESS) {
                    throw new RuntimeException(jsonObj.get("data").getAsString());
                }
                return DefaultGson.get().fromJson(rawJsonData, new TypeToken<JsonRet<List<Massage>>>() {
                }.getType());
            }
        });

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home item is the back icon set in initActionBar.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Starts the detail screen without extras, unlike onClickB, which passes the tapped
		// Massage.
		startActivity(new Intent(this, MassageDetailActivity.class));
	}
}
