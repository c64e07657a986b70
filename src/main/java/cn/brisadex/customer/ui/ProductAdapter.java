/*
 * Binds a list of Product items into list rows inflated from product_list_item, through the
 * getConvertView hook of BaseAdapter. Each newly inflated row looks up its child views once and
 * stores them in a ViewHolder set as the row's tag, so recycled rows skip findViewById. Each bind
 * loads the picture by id through the shared ImageLoader and fills in the name, duration, both
 * prices and the minimum count. The optional CollectListenInterface is only stored, and reaching
 * the last item does nothing.
 */
package cn.brisadex.customer.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Product;
import cn.brisadex.customer.interfaces.CollectListenInterface;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ProductAdapter extends BaseAdapter<Product> {

    public ProductAdapter(Context context, List<Product> data) {
        super(context, data);
    }
    
    /**
     * Set only by the three-argument constructor and null after the two-argument one; nothing in
     * this class reads it.
     */
    CollectListenInterface  mInterface;

    public ProductAdapter(Context context, List<Product> data,CollectListenInterface  collectListenInterface) {
        super(context, data);
        mInterface = collectListenInterface;
    }
    
    @Override
    protected void onLastItemVisible() {
        
    }

    @Override
    protected View getConvertView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.product_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mPictureIv = (ImageView) convertView.findViewById(R.id.picture_iv);
            viewHolder.mNameTv = (TextView) convertView.findViewById(R.id.name_tv);
            viewHolder.mDurationTv = (TextView) convertView.findViewById(R.id.duration_tv);
            viewHolder.mMarketPriceTv = (TextView) convertView.findViewById(R.id.market_price_tv);
            viewHolder.mPriceTv = (TextView) convertView.findViewById(R.id.price_tv);
            viewHolder.mMinCountTv = (TextView) convertView.findViewById(R.id.min_count_tv);
            viewHolder.mOrderBtn = (TextView) convertView.findViewById(R.id.order_btn);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries the ViewHolder attached when it was inflated, so this
            // cast holds for every row built by the branch above.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Product product = getItem(position);
        // The picture id is appended to a fixed image base address, and the shared ImageLoader
        // loads the result into the row's ImageView.
        ImageLoader.getInstance().displayImage("http://test.app.example/anmoshi/image/" + product.getPictureId(), viewHolder.mPictureIv);
        viewHolder.mNameTv.setText(product.getName());
        viewHolder.mDurationTv.setText(getContext().getString(R.string.duration, product.getDuration()));
        viewHolder.mMarketPriceTv.setText("￥" + product.getMarketPrice());
        viewHolder.mPriceTv.setText("￥" + product.getPrice());
        viewHolder.mMinCountTv.setText(getContext().getString(R.string.min_count, product.getMinCount()));
        
        return convertView;
    }
    
    static class ViewHolder {
        ImageView mPictureIv;
        TextView mNameTv;
        TextView mDurationTv;
        TextView mMarketPriceTv;
        TextView mPriceTv;
        TextView mMinCountTv;
        TextView mOrderBtn;
    }

}
