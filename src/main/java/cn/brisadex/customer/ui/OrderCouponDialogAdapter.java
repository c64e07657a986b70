package cn.brisadex.customer.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Coupon;

import java.util.List;

/**
 * Fills the rows of the pay screen's coupon dialog: name, kind and value, and expiry day.
 */
public class OrderCouponDialogAdapter extends BaseAdapter<Coupon> {

    public OrderCouponDialogAdapter(Context context, List<Coupon> list) {
        super(context, list);
    }

    @Override
    protected View getConvertView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.order_coupon_dialog_item, parent, false);
            holder = new ViewHolder();
            holder.mNameTv = (TextView) convertView.findViewById(R.id.coupon_name_tv);
            holder.mValueTv = (TextView) convertView.findViewById(R.id.coupon_value_tv);
            holder.mExpiryTv = (TextView) convertView.findViewById(R.id.coupon_expiry_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Coupon coupon = (Coupon) getItem(position);
        holder.mNameTv.setText(coupon.getName());
        holder.mValueTv.setText(coupon.getCouponType() + coupon.getValue());
        holder.mExpiryTv.setText("有效期至" + DateFormat.format("yyyy-MM-dd", coupon.getExpiryDate()));

        return convertView;
    }

    static class ViewHolder {
        TextView mNameTv;
        TextView mValueTv;
        TextView mExpiryTv;
    }

    @Override
    protected void onLastItemVisible() {
    }

}
