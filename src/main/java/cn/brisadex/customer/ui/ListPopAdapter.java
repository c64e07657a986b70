/*
 * Binds a string array to city_item rows and shows a row's pop_icon only where its string equals
 * the one given to setSelected. setSelected redraws nothing; rows pick up a new selection the next
 * time getView runs for them.
 */
package cn.brisadex.customer.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.brisadex.customer.R;

public class ListPopAdapter extends BaseAdapter{
	   public Context context;
	   /**
	    * Null until setSelected, and equals(null) is false, so no row shows the icon before then.
	    */
	   String currentSelected;
	   int cityItem;
	   String[] cityArr;
	   public ListPopAdapter(Activity context,int cityItem,String[] cityArr) {
	     this.cityArr = cityArr;
	     this.cityItem = cityItem;
	     this.context = context;
	   }
	   public void setSelected(String selected) {
	     currentSelected = selected;
	   }
	   @Override
	   public int getCount() {
	     return cityArr.length;
	   }
	   @Override
	   public Object getItem(int position) {
	     return cityArr[position];
	   }
	   @Override
	   public long getItemId(int position) {
	     // Ids are positions in cityArr.
	     return position;
	   }
	   @Override
	   public View getView(final int position, View convertView, ViewGroup parent) {
	     ViewHolder holder;
	     // New rows cache their two views in a ViewHolder tag; recycled rows reuse it.
	     if (convertView == null) {
	       LayoutInflater inflater = LayoutInflater.from(context);
	       convertView = inflater.inflate(R.layout.city_item, parent, false);
	       holder = new ViewHolder();
	       holder.tv = (TextView) convertView.findViewById(R.id.btn);
	       holder.pop_icon=(TextView) convertView.findViewById(R.id.pop_icon);
	       convertView.setTag(holder);
	     } else {
	       holder = (ViewHolder) convertView.getTag();
	     }
	     holder.tv.setText(cityArr[position]);
	     // Visibility is set both ways because a recycled view may still show the icon from the
	     // row it held before.
	     if (!cityArr[position].equals(currentSelected)) {
	    	 holder.pop_icon.setVisibility(View.GONE);
	     }else{
	    	 holder.pop_icon.setVisibility(View.VISIBLE);
	     }
	     return convertView;
	   }
	   static class ViewHolder {
	     TextView tv;
	     TextView pop_icon;
	   }
	 }
