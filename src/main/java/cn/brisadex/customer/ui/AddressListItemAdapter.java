/*
 * Binds each saved customer address to a row showing its name and a delete icon, and marks as
 * checked the row that holds the logged-in user's current address. The delete icon opens a confirm
 * dialog, and confirming sends a DELETE for that address's id. A successful reply removes the
 * matching entry from the adapter's list and refreshes the rows. When the current address no
 * longer appears in the list, it is also cleared on the shared user object.
 */
package cn.brisadex.customer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.brisadex.customer.MassageCApplication;
import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Addr;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class AddressListItemAdapter extends BaseAdapter<Addr> {
	/**
	 * Starts at -1 and is the value getPosition returns.
	 */
	private int checkedPosi = -1;
	private Activity mActivity;
	
	public AddressListItemAdapter(Activity activity, List<Addr> list) {
		super(activity, list);
		this.mActivity = activity;
	}

	@Override
	protected void onLastItemVisible() {
	}

	@Override
	protected View getConvertView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		// Each row is inflated once and its child views are cached in a ViewHolder on the tag, so
		// recycled rows skip the lookups.
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.addr_editlist_item,
					parent, false);
			holder = new ViewHolder();
			holder.tv_addr = (TextView) convertView.findViewById(R.id.tv_addr);
			holder.img_delAddr = (ImageView) convertView
					.findViewById(R.id.img_delAddr);
			// In this row layout the checkbox is looked up under the framework text1 id.
			holder.mDefaultAddr = (CheckBox) convertView
					.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Declared final so the delete callbacks below can read this row's address even after the
		// row is rebound to another position.
		final Addr addrs = getItem(position);	
		holder.tv_addr.setText(addrs.getName());
	
		// 设置某个位置的item被选中
		if (MassageCApplication.sUser != null
				&& MassageCApplication.sUser.getUserdAddr() != null
				&& addrs.getName().equals(
						MassageCApplication.sUser.getUserdAddr().getName())) {
			((ListView) parent).setItemChecked(position, true);
		}

		//删除地址
		holder.img_delAddr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getInflater().inflate(
						R.layout.order_transpot_fee_dialog, null);
				final AlertDialog dialog = new AlertDialog.Builder(mActivity)
						.setView(view).create();
				TextView messageTv = (TextView) view
						.findViewById(R.id.message_tv);
				messageTv.setText(Html.fromHtml("是否要删除?"));
				Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				Button okBtn = (Button) view.findViewById(R.id.ok_btn);
				okBtn.setText("确定");
				okBtn.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The id goes straight into the path, so id 7 gives customer/location/7.
						// No parameters are sent with the request.
						MassageCRestClient.delete(getContext(), "customer/location/" + addrs.getId(),null, null,
								new MassageCBaseJsonHttpResponseHandler<String, String>() {
									
									@Override
									public Type getRightType() {
										return new TypeToken<JsonRet<String>>(){}.getType();
									}
									
									@Override
									public Type getErrorType() {
										return new TypeToken<JsonRet<String>>(){}.getType();
									}
									
									@Override
									public void onSuccess(JsonRet<String> ret) {
										String addstr = ret.getData();
										// An empty data string shows the default success text;
										// otherwise the server's own message is shown.
										Toast.makeText(getContext(), addstr.equals("")?getContext().getString(R.string.addr_del_sucess):addstr, Toast.LENGTH_SHORT).show();
										// Removes the deleted address by id: positions and rows
										// may have changed since this row was bound.
										for (int i = 0; i < getList().size(); i++) {
											if (getList().get(i).getId().equals(addrs.getId())) {
												getList().remove(i);
												break;
											}
										}
										notifyDataSetChanged();
										// A logged-in user's current address is cleared when no
										// addresses remain, or when none of the remaining names
										// matches it.
										if (MassageCApplication.sUser != null && (getList().size() == 0
												|| isUsedDeleted(getList()))) {
											MassageCApplication.sUser.setUserdAddr(null);
										}
									}
									
									@Override
									public void onNotLoggedIn(JsonRet<String> ret) {
									}
									
									@Override
									public void onFailure(JsonRet<String> ret) {
										Toast.makeText(getContext(), R.string.addr_del_failed, Toast.LENGTH_SHORT).show();										
									}
								});
					}
				});
				dialog.show();
			}

		});
		return convertView;
	}

	/**
	 * Returns false as soon as any remaining name, trimmed, equals the trimmed current address
	 * name, and true otherwise. It also returns true when there is no user or no current address.
	 * For example, names " Home" and "Work" checked against a current "Home" give false.
	 */
	private boolean isUsedDeleted(List<Addr> list) {
		if (MassageCApplication.sUser != null
				&& MassageCApplication.sUser.getUserdAddr() != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getName().trim()
						.equals(MassageCApplication.sUser.getUserdAddr().getName().trim())) {
					return false;
				}
			}
		}else {
			return true;
		}
		return true;
	}
	
	public int getPosition() {
		return checkedPosi;
	}

	static class ViewHolder {
		Button mButton;
		CheckBox mDefaultAddr;
		TextView tv_addr;
		ImageView img_delAddr;
	}
}
