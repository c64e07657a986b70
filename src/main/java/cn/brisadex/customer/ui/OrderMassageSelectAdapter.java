/*
 * Binds each Massage in the list to a recycled row showing its avatar, name, level name, distance
 * and service area. getConvertView inflates a row only when no old view is offered, caches the
 * row's child views in a ViewHolder kept as the view's tag, and then refills those views for the
 * current position.
 */
package cn.brisadex.customer.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Massage;

import com.baidu.mapapi.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class OrderMassageSelectAdapter extends BaseAdapter<Massage> {

    private LatLng mLatLng;

    public OrderMassageSelectAdapter(Context context, List<Massage> list, LatLng latLng) {
        super(context, list);
        this.mLatLng = latLng;
    }

    @Override
    protected View getConvertView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflation and the findViewById lookups happen only for new rows. A recycled row gives
        // back its holder through getTag, so each row's lookups run once.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.order_massage_select_list_item, parent, false);
            holder = new ViewHolder();
            holder.mAvatarIv = (ImageView) convertView.findViewById(R.id.avatar_iv);
            holder.mNameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.mLevelNameTv = (TextView) convertView.findViewById(R.id.level_name_tv);
            holder.mDistanceTv = (TextView) convertView.findViewById(R.id.distance_tv);
            holder.mServiceAreaTv = (TextView) convertView.findViewById(R.id.service_area_tv);
            holder.mSelectCb = (CheckBox) convertView.findViewById(R.id.select_cb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Massage massage = getItem(position);
        // ImageLoader fetches the image in the background, from the fixed prefix joined with the
        // massage's avatar value.
        ImageLoader.getInstance().displayImage("http://test.example/anmoshi/image/" + massage.getAvatar(), holder.mAvatarIv); // 头像
        holder.mNameTv.setText(massage.getName()); // 技师名字
        holder.mLevelNameTv.setText(getContext().getString(R.string.level_name, massage.getLevelName())); // 技师等级名
        // The distance is divided by 1000.0 and formatted with two decimals. For example, 1234
        // becomes "1.23" before it is put into the distance string resource.
        holder.mDistanceTv.setText(getContext().getString(
                R.string.distance, String.format("%.2f", massage.getDistance() / 1000.0))); // 距离
        holder.mServiceAreaTv.setText(getContext().getString(R.string.service_area, massage.getServiceArea())); // 服务区域

        return convertView;
    }

    /**
     * Nothing more is loaded when the last row shows, so the list is only what the constructor was
     * given.
     */
    @Override
    protected void onLastItemVisible() {
    }

    /**
     * Holds the child views of one row so that a recycled row skips the lookups.
     */
    static class ViewHolder {
        ImageView mAvatarIv;
        TextView mNameTv;
        TextView mLevelNameTv;
        TextView mDistanceTv;
        TextView mServiceAreaTv;
        CheckBox mSelectCb;
    }

}
