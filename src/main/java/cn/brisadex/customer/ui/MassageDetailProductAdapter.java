/*
 * Binds the technician's Product list to list rows showing picture, name, duration in minutes,
 * market price and price. Each row view is reused through a view holder kept in its tag.
 */
package cn.brisadex.customer.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Product;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MassageDetailProductAdapter extends BaseAdapter<Product> {

	/**
	 * Caches a row's child views so that a reused row skips findViewById.
	 */
	static class ViewHolder {
		ImageView mImageHead;
		TextView mTitle;
		TextView mTime;
		TextView mPrice;
		TextView mCPrice;

	}

	public MassageDetailProductAdapter(Context context, List<Product> list) {
		super(context, list);
	}

	@Override
	protected void onLastItemVisible() {

	}

	@SuppressWarnings("deprecation")
	@Override
	protected View getConvertView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView inflates a new row and stores its holder as the tag; a recycled row
		// reads the holder back, so every row of this layout carries one.
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.massage_detail_product_list_item, parent, false);
			holder = new ViewHolder();
			holder.mImageHead = (ImageView) convertView.findViewById(R.id.image_head);
			holder.mTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.mTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.mPrice = (TextView) convertView.findViewById(R.id.tv_price);
			holder.mCPrice = (TextView) convertView.findViewById(R.id.tv_c_price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field is rewritten on each bind, so a recycled row shows nothing from its previous
		// product.
		final Product product = getItem(position);
		ImageLoader.getInstance().displayImage("http://test.app.example/anmoshi/image/" + product.getPictureId(),
				holder.mImageHead);
		holder.mTitle.setText(product.getName());
		holder.mTime.setText(product.getDuration()+"分钟");

		holder.mPrice.setText(product.getMarketPrice() + "");
		holder.mCPrice.setText(product.getPrice() + "");

		return convertView;
	}

}
