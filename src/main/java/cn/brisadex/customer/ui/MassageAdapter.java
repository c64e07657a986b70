/*
 * Turns a list of Massage entities into list rows using the view-holder pattern. A new row is
 * inflated and its views are looked up once, then the holder goes into the view's tag so recycled
 * rows skip the lookups. Each call to getConvertView then fills the holder's views from the item
 * at that position, using string resources for most of the formatting. The last-item hook is left
 * empty, so reaching the end of the list loads nothing more.
 */
package cn.brisadex.customer.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Massage;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MassageAdapter extends BaseAdapter<Massage> {

    public MassageAdapter(Context context, List<Massage> data) {
        super(context, data);
    }

    @Override
    protected void onLastItemVisible() {
    }

    @Override
    protected View getConvertView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.massage_list_item, parent, false);
            holder = new ViewHolder();
            holder.mAvatarIv = (ImageView) convertView.findViewById(R.id.avatar_iv);
            holder.mNameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.mStatusTv = (TextView) convertView.findViewById(R.id.status_tv);
            holder.mLevelNameTv = (TextView) convertView.findViewById(R.id.level_name_tv);
            holder.mGoodCountTv = (TextView) convertView.findViewById(R.id.good_count_tv);
            holder.mDistanceTv = (TextView) convertView.findViewById(R.id.distance_tv);
            holder.mServiceAreaTv = (TextView) convertView.findViewById(R.id.service_area_tv);
            holder.mDescriptionTv = (TextView) convertView.findViewById(R.id.description_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Massage massage = getItem(position);

        // 加载图片
        ImageLoader.getInstance().displayImage("http://test.example/anmoshi/image/" + massage.getAvatar(), holder.mAvatarIv);
        holder.mNameTv.setText(massage.getName());
        // INVISIBLE rather than GONE keeps the label's space, so row layout stays the same whether
        // or not the item is busy; the text is fixed either way.
        holder.mStatusTv.setVisibility(massage.isBusy() ? View.VISIBLE : View.INVISIBLE);
        holder.mStatusTv.setText("今日繁忙");
        holder.mLevelNameTv.setText(getContext().getString(R.string.level_name, massage.getLevelName()));
        // The shown count is the sum of the good, bad and normal counts: for example, 5 + 1 + 2
        // displays 8.
        holder.mGoodCountTv.setText(getContext().getString(R.string.good_count, massage.getGoodCount() + massage.getBadCount() + massage.getNormalCount()));
        holder.mDistanceTv.setText(getContext().getString(R.string.distance, massage.getUserDistance()));
        holder.mServiceAreaTv.setText(getContext().getString(R.string.service_area, massage.getServiceArea()));
        holder.mDescriptionTv.setText(getContext().getString(R.string.massage_description, massage.getDescription()));

        return convertView;
    }

    /**
     * Keeps the row's views found at inflation, so binding only sets values.
     */
    static class ViewHolder {
        ImageView mAvatarIv;
        TextView mNameTv;
        TextView mStatusTv;
        TextView mLevelNameTv;
        TextView mGoodCountTv;
        TextView mDistanceTv;
        TextView mServiceAreaTv;
        TextView mDescriptionTv;
    }
}
