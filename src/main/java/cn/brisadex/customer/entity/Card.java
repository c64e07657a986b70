package cn.brisadex.customer.entity;

import java.io.Serializable;

/**
 * A VIP card offer: pay value, get value plus extra on the balance.
 */
public class Card implements Serializable {

	private static final long serialVersionUID = 2258253814966764440L;

	private Integer id;
	private double value;
	private double extra;

	public Integer getId() {
		return id;
	}

	public double getValue() {
		return value;
	}

	public double getExtra() {
		return extra;
	}
}
