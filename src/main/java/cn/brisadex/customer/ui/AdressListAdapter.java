/*
 * Shows each address's name in a single-choice row, reusing recycled rows through a ViewHolder
 * kept in the view's tag.
 */
package cn.brisadex.customer.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Addr;

import java.util.List;

public class AdressListAdapter extends BaseAdapter<Addr> {

	public AdressListAdapter(Context context, List<Addr> list) {
		super(context, list);
	}

	@Override
	protected void onLastItemVisible() {
	}

	@Override
	protected View getConvertView(int position, View convertView,
			ViewGroup parent) {
		
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.addr_list_item_single_choice, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.mCheckedTextView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
			
		}
		((ViewHolder) convertView.getTag()).mCheckedTextView.setText(getItem(position).getName());
		return convertView;
	}

	static class ViewHolder {
		CheckedTextView mCheckedTextView;// 可以选中的
	}
}
