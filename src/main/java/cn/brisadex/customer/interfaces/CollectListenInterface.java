/*
 * Callback interface with three click handlers: one takes an id and position, one a Massage, one a
 * Product and its View.
 */
package cn.brisadex.customer.interfaces;

import android.view.View;

import cn.brisadex.customer.entity.Massage;
import cn.brisadex.customer.entity.Product;

public interface  CollectListenInterface {

	public void onClickA(int id, int position);
	public void onClickB(Massage m);
	public void onClickC(Product product, View view);
}
