/*
 * Click callbacks for orders: one takes an id and list position, one an Order, one an Order with
 * its View.
 */
package cn.brisadex.customer.interfaces;

import android.view.View;

import cn.brisadex.customer.entity.Order;

public interface OrderListenInterface {
    public void onClickA(int id, int position);

    public void onClickB(Order order);

    public void onClickC(Order order, View view);
}
