/*
 * Binds Certification items to grid cells. Each row's views are looked up once and cached in a
 * ViewHolder tag. The picture loads asynchronously through the shared ImageLoader from a fixed
 * base path plus the certificate's image name.
 */
package cn.brisadex.customer.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Certification;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Fills the certificate grid of a technician: the certificate's picture and its name.
 */
public class CertificateAdapter extends BaseAdapter<Certification> {

    public CertificateAdapter(Context context, List<Certification> list) {
        super(context, list);
    }

    @Override
    protected View getConvertView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled cell: it inflates one and caches its views;
        // otherwise it reuses the cached holder.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.certificate_grid_item, parent, false);
            holder = new ViewHolder();
            holder.mImageIv = (ImageView) convertView.findViewById(R.id.certificate_image_iv);
            holder.mNameTv = (TextView) convertView.findViewById(R.id.certificate_name_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Certification certification = getItem(position);

        // 加载图片
        ImageLoader.getInstance().displayImage("http://test.massage.example/anmoshi/image/" + certification.getImage(), holder.mImageIv);
        // The name is set on every bind, so a recycled cell never keeps the previous certificate's
        // text.
        holder.mNameTv.setText(certification.getName());

        return convertView;
    }

    static class ViewHolder {
        ImageView mImageIv;
        TextView mNameTv;
    }

    /**
     * Does nothing, so binding the last cell loads no further certificates.
     */
    @Override
    protected void onLastItemVisible() {
    }

}
