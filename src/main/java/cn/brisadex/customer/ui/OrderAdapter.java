/*
 * Binds a list of orders to rows of `order_list_item`, filling fixed fields such as technician,
 * product, prices, booking time, address and fees from each `Order`. The trimmed status string
 * then picks one of five `ViewFlipper` children (0–4) and wires that child's buttons. Deleting
 * goes to `collectListenInterface`; adding time and paying go to `mOrderListenInterface`. Reviews
 * open comment activities, and calling, saving a contact or copying a number run through dialogs.
 * The contact-technician path depends on call order: the button stores the phone in the static
 * `ViewHolder.mPhone` before opening a dialog whose listener is this adapter, and
 * `onClick(DialogInterface, int)` reads that field back.
 */
package cn.brisadex.customer.ui;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Order;
import cn.brisadex.customer.interfaces.CollectListenInterface;
import cn.brisadex.customer.interfaces.OrderListenInterface;
import cn.brisadex.customer.utils.Toaster;
import cn.brisadex.customer.widget.StrikeThruTextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class OrderAdapter extends BaseAdapter<Order> implements  DialogInterface.OnClickListener{
	private CollectListenInterface collectListenInterface;
	private OrderListenInterface mOrderListenInterface;
	private ListView mListView ;
	private Handler handler = new Handler();

	/**
	 * Both listener fields stay null with this constructor, yet the delete, add-time and pay
	 * buttons call through them.
	 */
	public OrderAdapter(Context context, List<Order> values) {
		super(context, values);
	}

	public OrderAdapter(Context context, List<Order> values,CollectListenInterface collectListenInterface,OrderListenInterface mOrderListenInterface) {
		super(context, values);
		this.collectListenInterface = collectListenInterface;
		this.mOrderListenInterface = mOrderListenInterface;
	}

	private int minTimer;

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	protected View getConvertView(final int position, View convertView, ViewGroup parent) {
		// Follows the view-holder pattern: a new row is inflated and its child views are looked up
		// once, then stored as the tag. A recycled row reuses the tagged holder instead of
		// searching the view tree again.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.order_list_item, parent, false);
			holder = new ViewHolder();
			holder.mTvMsgName = (TextView) convertView.findViewById(R.id.tv_msg_name);
			holder.mTvServiceType = (TextView) convertView.findViewById(R.id.tv_servie_type);
			holder.mImgMsgHead = (ImageView) convertView.findViewById(R.id.img_userhead);
			holder.mTvServiceName = (TextView) convertView.findViewById(R.id.tv_service_name);
			holder.mTvPrice = (StrikeThruTextView) convertView.findViewById(R.id.tv_price);
			holder.mTvCPrice = (TextView) convertView.findViewById(R.id.tv_cprice);
			holder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.mTvAddress = (TextView) convertView.findViewById(R.id.tv_address);
			holder.mTvTypeNum = (TextView) convertView.findViewById(R.id.tv_type_num);
			holder.mTvOtherPrice = (TextView) convertView.findViewById(R.id.tv_other_price);
			holder.mTvAllPrice1 = (TextView) convertView.findViewById(R.id.tv_g1);
			holder.mBtnGoEvaluation = (Button) convertView.findViewById(R.id.btn_go_evaluation);
			holder.mTvAllPrice2 = (TextView) convertView.findViewById(R.id.tv_g2);
			holder.mBtnGoMoreEvaluation = (Button) convertView.findViewById(R.id.btn_go_more_evaluation);
			holder.mBtnDeleteOrder = (Button) convertView.findViewById(R.id.btn_delete_order);
			holder.mTvAllPrice3 = (TextView) convertView.findViewById(R.id.tv_g3);
			holder.mBtnContact = (Button) convertView.findViewById(R.id.btn_contact);
			holder.mActionVf = (ViewFlipper) convertView.findViewById(R.id.action_vf);
			holder.mTvOrderPrice = (TextView) convertView.findViewById(R.id.id_tv_order_price);
			holder.mCountDownTv = (TextView) convertView.findViewById(R.id.count_down_tv);
			holder.mBtnAddBell = (Button) convertView.findViewById(R.id.btn_finish);
			holder.mBtnCall = (Button) convertView.findViewById(R.id.btn_call);
			holder.mTvAllPrice4 = (TextView)convertView.findViewById(R.id.tv_go_pay);
			holder.mBtnGoPay = (Button) convertView.findViewById(R.id.btn_go_pay);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every field and listener below is set again on each bind, because a recycled row still
		// holds the previous order's text and click handlers.
		final Order order = getItem(position);
		//最上面
		holder.mTvMsgName.setText(order.getTechnician_name());// 技师名称
		holder.mTvServiceType.setText(order.getStatus());// 订单状态
		// The picture id is appended to a fixed base address, and the image loader fetches it into
		// the head image view.
		ImageLoader.getInstance().displayImage("http://test.massage.example/anmoshi/image/" + order.getPicture_id(), holder.mImgMsgHead);//图片
		holder.mTvServiceName.setText(order.getProduct_name());// 商品
		holder.mTvPrice.setText(order.getMarket_price()+"");
		holder.mTvCPrice.setText(order.getPrice()+"");
		// In this pattern `kk` is the 1–24 hour of day, so midnight shows as 24 rather than 00.
		holder.mTvTime.setText(DateFormat.format("yyyy-MM-dd kk:mm:ss", order.getBook_time()));//订单时间
		holder.mTvAddress.setText(order.getAddress());//地址
		holder.mTvTypeNum.setText(order.getSid()); // 订单编号
		holder.mTvOtherPrice.setText(order.getTransport_fee() + "");// 交通费
// 按钮部分
		if(order.getStatus().trim().equals("已完成")) { // 去评价
			holder.mActionVf.setDisplayedChild(0);
			// intValue() drops any fraction of each part before adding: price 98 × 3 and fee 14 show
			// "共计1笔合计￥308".
			holder.mTvAllPrice1.setText("共计1笔合计￥" + (order.getPrice().intValue() * order.getCount().intValue() + order.getTransport_fee().intValue()));// 总价格
			holder.mBtnGoEvaluation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.startActivity(new Intent(mContext, CommentActivity.class)
							.putExtra("order_id",order.getId())
							.putExtra("technician_id", order.getTechnician_id()));
				}
			});
		}else if(order.getStatus().trim().equals("已评价")) {//删除订单，追评价
			holder.mActionVf.setDisplayedChild(1);
			holder.mTvAllPrice2.setText("共计1笔合计￥" + (order.getPrice().intValue() * order.getCount().intValue() + order.getTransport_fee().intValue()));// 总价格
			holder.mBtnDeleteOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(mContext)
							.setTitle("确定删除吗？")
							.setItems(new CharSequence[]{"确定"},
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case 0:
													// The dialog has a single item, so `which` 0 is the
													// only choice. The id and row position go to the
													// listener, which performs the delete.
													collectListenInterface.onClickA(order.getId(),position);
													break;
											}
										}
									}).show();
				}
			});
			// Captured as a final local so the anonymous listener can pass it to the edit screen.
			final Integer id = order.getId();
			holder.mBtnGoMoreEvaluation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.startActivity(new Intent(mContext, CommentEditActivity.class)
							.putExtra("id", id));
				}
			});
		}else if(order.getStatus().trim().equals("预进行") || order.getStatus().trim().equals("已付款")) {//联系技师
			holder.mActionVf.setDisplayedChild(2);

			holder.mTvAllPrice3.setText("共计1笔合计￥" + (order.getPrice().intValue() * order.getCount().intValue() + order.getTransport_fee().intValue()));// 总价格
			holder.mBtnContact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A static field shared by every holder, so the most recent tap decides which
					// number the confirm dialog dials.
					ViewHolder.mPhone = order.getTechnician_phone();
					showContactDialog();
				}
			});
		}else if(order.getStatus().trim().equals("进行中")) {// 加钟 拨号
			holder.mActionVf.setDisplayedChild(3);

			// The text shows the raw price and count but a truncated product. For example, price
			// 98.5 and count 2 display "总价￥  98.5*2=196". Unlike the other totals, no transport
			// fee is added.
			holder.mTvOrderPrice.setText("总价￥  " + order.getPrice() + "*" + order.getCount() + "=" + 
										order.getPrice().intValue() * order.getCount().intValue());// 总价格
			holder.mBtnAddBell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the same `onClickA` name as the delete path, but it goes to the order
					// listener, not the collect listener.
					mOrderListenInterface.onClickA(order.getId(),position);
				}
			});

			holder.mBtnCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				 	// Read when the button is clicked, from the static `MainActivity` field rather
				 	// than from the order, so every in-progress row offers the same number.
				 	final String phone = MainActivity.mCurrentSelectedCityTele;
					new AlertDialog.Builder(mContext)
							.setTitle(phone)
							.setItems(
									new CharSequence[] { "呼叫", "添加到手机通讯录","复制" },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case 0:
													// `ACTION_CALL` dials directly, without the dialer
													// confirmation that `ACTION_DIAL` would show.
													mContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
													break;
												case 1:
													// Inserting empty values creates a bare raw contact.
													// Its id, parsed from the returned URI, links the
													// data rows that follow, so this insert must come
													// first.
													ContentValues values = new ContentValues();
													Uri rawContactUri = mContext.getContentResolver().insert(RawContacts.CONTENT_URI, values);
													long rawContactId = ContentUris.parseId(rawContactUri);
													// The same `ContentValues` is cleared and refilled
													// for each row, so nothing from the previous insert
													// carries over.
													values.clear();

													values.put(Data.RAW_CONTACT_ID, rawContactId);
													values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
													// The saved contact always gets this fixed given
													// name, whatever the order or technician.
													values.put(StructuredName.GIVEN_NAME, "示例按摩");
													mContext.getContentResolver().insert(
															ContactsContract.Data.CONTENT_URI,
															values);

													values.clear();
													values.put(Data.RAW_CONTACT_ID,
															rawContactId);
													values.put(Data.MIMETYPE,
															Phone.CONTENT_ITEM_TYPE);
													// The second data row attaches the number to the
													// same raw contact as a mobile phone entry.
													values.put(Phone.NUMBER, phone); // 设置手机号
													values.put(Phone.TYPE,
															Phone.TYPE_MOBILE); // 设置手机号码类型
													mContext.getContentResolver().insert(
															ContactsContract.Data.CONTENT_URI,
															values);
													Toaster.showShort(mContext,"保存成功");
													break;
												case 2:
													// Uses the `android.content.ClipboardManager` text
													// API, placing the number as plain text.
													ClipboardManager clip = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
													clip.setText(phone);
													Toaster.showShort(mContext,"复制成功");
													break;
											}
										}
									}).setNegativeButton("取消", null).show();
				}
			});

		}else if(order.getStatus().trim().equals("已创建")) {// 去支付
			holder.mActionVf.setDisplayedChild(4);
			holder.mTvAllPrice4.setText("共计1笔合计￥" + (order.getPrice().intValue() * order.getCount().intValue()
					+ order.getTransport_fee().intValue()));// 总价格
			holder.mBtnGoPay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The pay callback receives the whole order rather than just its id.
					mOrderListenInterface.onClickB(order);
				}
			});
		}

		return convertView;
	}

	/**
	 * Caches a row's views. The groups after the common fields match flipper children 0 to 4 in
	 * the order `getConvertView` displays them.
	 */
	static class ViewHolder {
		TextView mTvMsgName;//名字
		TextView mTvServiceType;//订单状态
		ImageView mImgMsgHead;//Image
		TextView mTvServiceName;//按摩具体项目
		StrikeThruTextView mTvPrice;//市场价格
		TextView mTvCPrice;//实际价格
		TextView mTvTime;//时间
		TextView mTvAddress;//地址
		TextView mTvTypeNum;//订单号
		TextView mTvOtherPrice;//交通费用

		ViewFlipper mActionVf;
		TextView mTvAllPrice1;
		Button mBtnGoEvaluation;

		TextView mTvAllPrice2;
		Button mBtnGoMoreEvaluation;
		Button mBtnDeleteOrder;

		TextView mTvAllPrice3;
		Button mBtnContact;

		TextView mTvOrderPrice;
		TextView mCountDownTv;
		Button mBtnAddBell;
		Button mBtnCall;


		TextView mTvAllPrice4;
		Button mBtnGoPay;

		/**
		 * Static, so one value is shared by all rows and holders. It carries the phone from the
		 * contact button to the adapter's dialog listener.
		 */
		static  String mPhone;
	}

	@Override
	protected void onLastItemVisible() {
	}

	//确认联系技师
	private void showContactDialog(){
		// This adapter is the listener for both buttons, so the result is handled in
		// `onClick(DialogInterface, int)` below rather than in a per-dialog listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("确认呼叫技师");
		builder.setPositiveButton("确认", this);
		builder.setNeutralButton("取消", this);
		AlertDialog dialog = builder.create();
		dialog.show();

	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		// `which` is one of the `DialogInterface` button constants here, not a list index.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Dials whatever `ViewHolder.mPhone` holds at confirm time, which is the number
				// stored by the last contact button tapped.
				mContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ViewHolder.mPhone)));
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			// The contact dialog sets "取消" as its neutral button, so this case handles cancel
			// and the BUTTON_NEGATIVE case is never reached from that dialog.
			case DialogInterface.BUTTON_NEUTRAL:
				dialog.dismiss();
				break;
		}

	}

}
