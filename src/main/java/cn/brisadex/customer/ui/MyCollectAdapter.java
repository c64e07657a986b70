/*
 * Binds saved technicians, held as Massage entries, to favourite-list rows and forwards each row's
 * two buttons to a CollectListenInterface supplied by the owning screen. getConvertView caches
 * views in ViewHolder, fills text through formatted string resources and loads the avatar with
 * Universal Image Loader. The cancel button reports the item's id and position; the other button
 * reports the whole Massage.
 */
package cn.brisadex.customer.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.interfaces.CollectListenInterface;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyCollectAdapter extends BaseAdapter<Massage>{

    static class ViewHolder{
         ImageView mCollectImgIv;
         TextView mNameTv;
         TextView mStatusTv;
         TextView mLevelNameTv;
         TextView mGoodCountTv;
         TextView mDistanceTv;
         TextView mServiceAreaTv;
         TextView mDescriptionTv;
         Button mCancel;
         Button mGoon;
    }
    /**
     * Receives every button click from the rows; the owning activity decides what each click does.
     */
    private CollectListenInterface collectListenInterface;
    public MyCollectAdapter(Context context, List<Massage> list,CollectListenInterface collectListenInterface) {
        super(context, list);
        this.collectListenInterface = collectListenInterface;
    }

    @Override
    protected View getConvertView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if(convertView==null){
            convertView = getInflater().inflate(R.layout.my_collect_list_item,parent,false);
            holder = new ViewHolder();
            holder.mCollectImgIv = (ImageView) convertView.findViewById(R.id.collect_img_iv);
            holder.mNameTv= (TextView) convertView.findViewById(R.id.id_collect_name);
            holder.mStatusTv= (TextView) convertView.findViewById(R.id.status_tv);
            holder.mLevelNameTv=(TextView) convertView.findViewById(R.id.level_name_tv);
            holder.mGoodCountTv=(TextView) convertView.findViewById(R.id.good_count_tv);
            holder.mDistanceTv=(TextView) convertView.findViewById(R.id.distance_tv);
            holder.mServiceAreaTv=(TextView) convertView.findViewById(R.id.service_area_tv);
            holder.mDescriptionTv=(TextView) convertView.findViewById(R.id.description_tv);
            holder.mCancel=(Button) convertView.findViewById(R.id.btn_cancel);
            holder.mGoon=(Button) convertView.findViewById(R.id.btn_goon);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        final Massage massage=getItem(position);

        // id, position and massage are final so the click listeners below can still use them after
        // binding.
        final int id = massage.getId();

        // The avatar value is appended to a fixed image base URL, so getAvatar must return a path
        // relative to it.
        ImageLoader.getInstance().displayImage("http://test.example/anmoshi/image/"+massage.getAvatar(),
                holder.mCollectImgIv);
        holder.mNameTv.setText(massage.getName());
        // The status label shows only when the daily count is above 8: a count of 9 shows it, 8
        // hides it. INVISIBLE keeps the label's space in the row.
        holder.mStatusTv.setVisibility(massage.getDailyCount() > 8 ?View.VISIBLE : View.INVISIBLE);
        holder.mStatusTv.setText("今日繁忙");
        holder.mLevelNameTv.setText(getContext().getString(R.string.level_name, massage.getLevelName()));
        holder.mGoodCountTv.setText(getContext().getString(R.string.good_count, massage.getGoodCount()));
        // Appending an empty string passes the distance to the format as a String.
        holder.mDistanceTv.setText(getContext().getString(R.string.distance, massage.getDistance()+""));
        holder.mServiceAreaTv.setText(getContext().getString(R.string.service_area, massage.getServiceArea()));
        holder.mDescriptionTv.setText(getContext().getString(R.string.massage_description, massage.getDescription()));
        
        // Listeners are replaced on every bind, so a recycled row reports its current item, not
        // the one it was first built for.
        holder.mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collectListenInterface.onClickA(id,position);
			}
		});

        holder.mGoon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collectListenInterface.onClickB(massage);
			}
		});
        return convertView;
    }

    @Override
    protected void onLastItemVisible() {

    }
}
