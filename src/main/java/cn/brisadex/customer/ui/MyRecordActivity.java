/*
 * Lists the signed-in user's health records and opens a detail screen for the one tapped. Records
 * are fetched once in onCreate from a "health/" path ending in the user's id, and the adapter is
 * attached to the list when they arrive. A tap passes the record's technician name, creation time
 * and content as extras to MyRecordDescActivity.
 */
package cn.brisadex.customer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.brisadex.customer.MassageCApplication;
import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.entity.Record;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;
import cn.brisadex.customer.utils.Toaster;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class MyRecordActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

    private ListView myRecordList;
    private MyRecordAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_record_list);
        initActionBar();
        myRecordList = (ListView) findViewById(R.id.id_my_record_list);

        // Starts with no data and is set on the list only in onSuccess.
        adapter = new MyRecordAdapter(this, null);
        
        myRecordList.setOnItemClickListener(this);
        getRecordData();
    }

    private void initActionBar() {
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setIcon(R.drawable.ic_ab_back);
        mActionBar.setCustomView(R.layout.custom_title_text);
        TextView title = (TextView) mActionBar.getCustomView().findViewById(R.id.title_tv);
        title.setText(R.string.title_my_record_activity);
    }

    private void getRecordData() {
    	String id = null;
    	if(MassageCApplication.sUser != null){
    		id = MassageCApplication.sUser.getId()+"";
    	}
    	// With no user the id is empty, so the request goes to "health/" with nothing after the
    	// slash; a user with id 42 gives "health/42".
    	if(id == null){
    		id = "";
    	}
        MassageCRestClient.get("health/" + id, null,
                new MassageCBaseJsonHttpResponseHandler<List<Record>, String>() {
                    @Override
                    public void onSuccess(JsonRet<List<Record>> ret) {
                        // The adapter is attached here, after the data arrives, and the records
                        // are appended with addAll.
                        myRecordList.setAdapter(adapter);
                        adapter.addAll(ret.getData());
                    }

                    @Override
                    public void onFailure(JsonRet<String> ret) {
                        System.out.println(ret);
                        Toaster.showShort(mContext, ret.getData());
                    }

                    @Override
                    public void onNotLoggedIn(JsonRet<String> ret) {
                        System.out.println(ret);
                        // A not-logged-in reply opens the login screen, and this screen stays open
                        // behind it.
                        startActivity(new Intent(mContext, LoginActivity.class));
                    }

                    @Override
                    public Type getRightType() {
                        return new TypeToken<JsonRet<List<Record>>>() {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// The extra keys name, time and content must match the keys MyRecordDescActivity reads.
    	Record record = adapter.getItem(position);
    	Intent intent = new Intent(this,MyRecordDescActivity.class);
    	intent.putExtra("name", record.getTechnicianName());
    	intent.putExtra("time", record.getCreateTime());
    	intent.putExtra("content", record.getContent());
		startActivity(intent);
    }
}
