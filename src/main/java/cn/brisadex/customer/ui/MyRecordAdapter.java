/*
 * Binds Record items to list rows, showing the technician, the record's day and its content. Each
 * row's views are cached in a ViewHolder tag for reuse.
 */
package cn.brisadex.customer.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Record;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Fills health record rows: the technician, the day of the record and its content.
 */
public class MyRecordAdapter extends BaseAdapter<Record> {

    public MyRecordAdapter(Context context, List<Record> list) {
        super(context, list);
    }

    @Override
    protected View getConvertView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a new row, so it inflates one and caches its three views;
        // otherwise it reuses the tagged holder.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.my_record_list_item, parent, false);
            holder = new ViewHolder();
            holder.mNameTv = (TextView) convertView.findViewById(R.id.id_record_item_name);
            holder.mTimeTv = (TextView) convertView.findViewById(R.id.id_record_item_time);
            holder.mContentTv = (TextView) convertView.findViewById(R.id.id_record_item_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // createTime must hold a number of milliseconds, because Long.parseLong throws
        // NumberFormatException on null or other text. The day is formatted in the device's
        // default time zone, so the same time can show different days on different devices.
        Record record = getItem(position);
        holder.mNameTv.setText(record.getTechnicianName());
        // createTime is a string of milliseconds, shown as its day as MyRecordDescActivity does.
        holder.mTimeTv.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(record.getCreateTime()))));
        holder.mContentTv.setText(record.getContent());

        return convertView;
    }

    static class ViewHolder {
        TextView mNameTv;
        TextView mTimeTv;
        TextView mContentTv;
    }

    /**
     * Empty, so binding the last record requests no more.
     */
    @Override
    protected void onLastItemVisible() {
    }

}
