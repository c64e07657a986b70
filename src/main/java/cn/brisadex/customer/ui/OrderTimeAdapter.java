/*
 * Shows each OrderTime as a button in a grid, labelled with its time text. Rows are recycled
 * through a ViewHolder stored in the view tag, so the layout is inflated only for new rows.
 */
package cn.brisadex.customer.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.OrderTime;

import java.util.List;

public class OrderTimeAdapter extends BaseAdapter<OrderTime> {

    public OrderTimeAdapter(Context context, List<OrderTime> list) {
        super(context, list);
    }

    @Override
    protected View getConvertView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.order_time_grid_item, parent, false);
            holder = new ViewHolder();
            holder.mOrderTimeBtn = (Button) convertView.findViewById(R.id.order_time_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OrderTime orderTime = getItem(position);
        holder.mOrderTimeBtn.setText(orderTime.getTime());
        // A slot whose isSelected is true gets a disabled button. OrderTimePickActivity's
        // onItemClick also ignores such slots, so they cannot be booked.
        holder.mOrderTimeBtn.setEnabled(!orderTime.isSelected());
        return convertView;
    }

    @Override
    protected void onLastItemVisible() {
    }

    static class ViewHolder {
        Button mOrderTimeBtn;
    }

}
