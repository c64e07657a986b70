package cn.brisadex.customer.ui;

import android.content.Context;

import cn.brisadex.customer.entity.Coupon;

import java.util.List;

/**
 * Fills the rows of the pay screen's coupon dialog with the coupon rows of {@link CouponAdapter}.
 */
public class OrderCouponDialogAdapter extends CouponAdapter {

    public OrderCouponDialogAdapter(Context context, List<Coupon> list) {
        super(context, list);
    }

}
