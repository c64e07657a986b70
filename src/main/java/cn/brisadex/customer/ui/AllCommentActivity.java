/*
 * Lists the comments for one technician, whose id comes from the launching intent. onCreate
 * attaches an empty CommentAdapter, starts the fetch in getCommentData and then sets up the action
 * bar. A successful reply adds the returned comments to the adapter. Error and not-logged-in
 * replies leave the list empty.
 */
package cn.brisadex.customer.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Comment;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class AllCommentActivity extends BaseActionBarActivity {
	private ListView mListView;
	private CommentAdapter mCommentAdapter;
	private int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allcomment);
		mListView = (ListView) findViewById(R.id.comment_list_lv);
		// Created with a null list; rows arrive through addAll in the success callback.
		mCommentAdapter = new CommentAdapter(this, null);
		mListView.setAdapter(mCommentAdapter);
		getCommentData();
		initActionBar();
	}

	/**
	 * 初始化 actionBar
	 */
	private void initActionBar() {		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setIcon(R.drawable.ic_ab_back);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setCustomView(R.layout.custom_title_text);
		
		TextView titleText = (TextView) getLayoutInflater().inflate(
				R.layout.custom_title_text, null);
		titleText.setText(R.string.title_massage_detail_activity);
		
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, 
				ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		actionBar.setCustomView(titleText, lp);
	}
	
	private void getCommentData() {
		// The id is read here rather than in onCreate. Without an "id" extra it is 0, and the
		// request then goes to comments/technician/0.
		id = this.getIntent().getIntExtra("id",0);
		MassageCRestClient.get("comments/technician/"+ id, null, 
				new MassageCBaseJsonHttpResponseHandler<List<Comment>, String>() {

					@Override
					public Type getRightType() {
						// Success replies are parsed as a JSON envelope wrapping a list of
						// Comment, while error replies wrap a plain string.
						return new TypeToken<JsonRet<List<Comment>>>(){}.getType();
					}
					
					@Override
					public Type getErrorType() {
						return new TypeToken<JsonRet<String>>(){}.getType();
					}

					@Override
					public void onNotLoggedIn(JsonRet<String> ret) {
					}

					@Override
					public void onSuccess(JsonRet<List<Comment>> ret) {
						List<Comment> comments = ret.getData();
						mCommentAdapter.addAll(comments);
					}

					@Override
					public void onFailure(JsonRet<String> ret) {
					}
				});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home closes the screen, and the base handler still runs afterwards.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
