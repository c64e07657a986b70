/*
 * Binds Comment items to list rows. Each row caches its two TextViews in a ViewHolder tag, so a
 * recycled row skips findViewById. The list is shown as given, with no paging.
 */
package cn.brisadex.customer.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Comment;

import java.util.List;

/**
 * Fills comment rows: who wrote the comment and what it says.
 */
public class CommentAdapter extends BaseAdapter<Comment> {

    public CommentAdapter(Context context, List<Comment> list) {
        super(context, list);
    }

    @Override
    protected View getConvertView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row: it inflates one and stores its holder;
        // otherwise it reads the holder from the tag.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.comment_list_item, parent, false);
            holder = new ViewHolder();
            holder.mNameTv = (TextView) convertView.findViewById(R.id.comment_name_tv);
            holder.mContentTv = (TextView) convertView.findViewById(R.id.comment_content_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Comment comment = getItem(position);
        // Both texts are set on every bind, so a reused row never shows an older comment.
        holder.mNameTv.setText(comment.getName());
        holder.mContentTv.setText(comment.getContent());

        return convertView;
    }

    static class ViewHolder {
        TextView mNameTv;
        TextView mContentTv;
    }

    /**
     * Empty, so reaching the last row loads nothing more.
     */
    @Override
    protected void onLastItemVisible() {
    }

}
