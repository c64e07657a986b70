package cn.brisadex.customer.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter base over a List of T. The methods that change the list refresh the view
 * themselves, so callers do not call notifyDataSetChanged after them.
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

    protected Context mContext;
    private LayoutInflater mInflater;
    private List<T> mList;

    /**
     * @param list the live list to show; null starts with an empty list
     */
    public BaseAdapter(Context context, List<T> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list == null ? new ArrayList<T>() : list;
    }

    public Context getContext() {
        return mContext;
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * Returns the live list, not a copy; callers that change it call notifyDataSetChanged.
     */
    public List<T> getList() {
        return mList;
    }

    public void setList(List<T> list) {
        mList = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }

    public void addAll(List<T> list) {
        // A null list (for example a response without data) adds nothing.
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    public void remove(int position) {
        mList.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getConvertView(position, convertView, parent);
        if (position == getCount() - 1) {
            onLastItemVisible();
        }
        return view;
    }

    /**
     * Builds or rebinds the row at position, as getView does.
     */
    protected abstract View getConvertView(int position, View convertView, ViewGroup parent);

    /**
     * Called each time the last row is bound, for loading more.
     */
    protected abstract void onLastItemVisible();
}
