/*
 * Turns Card items into list rows that show the card's buy amount and bonus amount, each cast to
 * int so any fraction is dropped; rows are recycled through a ViewHolder kept in the view's tag.
 */
package cn.brisadex.customer.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Card;

import java.util.List;

/**
 * @title VIP
 */
public class VIPAdapter extends BaseAdapter<Card> {

	public VIPAdapter(Context context, List<Card> dataSrc) {
		super(context, dataSrc);
	}

	@Override
	protected View getConvertView(int position, View convertView, ViewGroup parent) {

		// A recycled row already carries its holder in the tag, so the two TextViews are looked up
		// only when a row is first inflated.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.my_vip_card_item, parent, false);
			holder = new ViewHolder();
			holder.buyNumber = (TextView) convertView.findViewById(R.id.id_vip_buy_number);
			holder.giveNumber = (TextView) convertView.findViewById(R.id.id_vip_give_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Card item = getItem(position);
		holder.buyNumber.setText("买￥" + (int)item.getValue());
		int extra = (int)item.getExtra();
		holder.giveNumber.setText("送￥" + extra);

		return convertView;
	}

	static class ViewHolder {
		TextView buyNumber;
		TextView giveNumber;
	}

	@Override
	protected void onLastItemVisible() {
		
	}

}
