package cn.brisadex.customer.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A customer coupon. couponType is 特价券 (value replaces the subtotal), 折扣券 (value is a
 * multiplier) or 抵价券 (value is subtracted); usedDate is null while unused.
 */
public class Coupon implements Serializable {

	private static final long serialVersionUID = 4325159460539016449L;

	private Integer id;
	private String name;
	private String description;
	private String couponType;
	private Double value;
	private Date expiryDate;
	private Date usedDate;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCouponType() {
		return couponType;
	}

	public Double getValue() {
		return value;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public Date getUsedDate() {
		return usedDate;
	}
}
