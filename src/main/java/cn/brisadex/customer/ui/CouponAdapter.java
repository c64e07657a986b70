/*
 * Renders each coupon as a list row with its name, description and expiry date. A status label and
 * a background are chosen from the coupon's expiry and use. Rows are recycled through a ViewHolder
 * stored as the view's tag, so every bind must set every visual state again.
 */
package cn.brisadex.customer.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Coupon;

import java.util.Date;
import java.util.List;

public class CouponAdapter extends BaseAdapter<Coupon> {

	public CouponAdapter(Context context, List<Coupon> list) {
		super(context, list);
	}

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView mName;
		TextView mDesc;
		TextView mTime;
		TextView mExpiry;
		LinearLayout mBackground;
	}

	@Override
	protected View getConvertView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.my_coupon_list_item, parent, false);

			holder = new ViewHolder();
			holder.mName = (TextView) convertView.findViewById(R.id.id_coupon_name);
			holder.mDesc = (TextView) convertView.findViewById(R.id.id_coupon_desc);
			holder.mTime = (TextView) convertView.findViewById(R.id.id_coupon_time);
			holder.mExpiry = (TextView) convertView.findViewById(R.id.id_coupon_expiry_date);
			holder.mBackground = (LinearLayout) convertView.findViewById(R.id.id_coupon_background);
			// The holder is stored as the tag so that later binds reusing this view can fetch it.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Coupon coupon = getItem(position);

		holder.mName.setText(coupon.getName());
		holder.mDesc.setText(coupon.getDescription());
		// mTime shows the expiry date as yyyy-MM-dd, not a usage time.
		holder.mTime.setText(DateFormat.format("yyyy-MM-dd", coupon.getExpiryDate()));

		// 设置过期时间 & 背景
		if (coupon.getExpiryDate().before(new Date())) {
			// A coupon past its expiry date is shown disabled, whatever its used date.
			holder.mExpiry.setVisibility(View.VISIBLE);
			holder.mExpiry.setText("(已失效)");
			holder.mBackground.setBackground(getContext().getResources().getDrawable(R.drawable.coupon_disable));
		} else {
			// For an unexpired coupon, a null used date means the coupon is usable and the label
			// is hidden. A used date set gets the same label and disabled background as an expired
			// coupon.
			if (coupon.getUsedDate() == null) {
				// Each branch sets both visibility and background, because a recycled row still
				// carries the previous coupon's state.
				holder.mExpiry.setVisibility(View.GONE);
				holder.mBackground.setBackground(getContext().getResources().getDrawable(R.drawable.coupon_normal));
			} else {
				holder.mExpiry.setVisibility(View.VISIBLE);
				holder.mExpiry.setText("(已失效)");
				holder.mBackground.setBackground(getContext().getResources().getDrawable(R.drawable.coupon_disable));
			}
		}

		return convertView;
	}

	@Override
	protected void onLastItemVisible() {
	}

}
