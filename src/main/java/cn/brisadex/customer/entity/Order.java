/*
 * Holds one order's fields under snake_case names, unlike the other entities. It has getters only,
 * except for the address. The boxed fields stay null when a value is absent, while the primitive
 * lat and lng read 0 then.
 */
package cn.brisadex.customer.entity;

import java.io.Serializable;

/**
 * An order as the server lists it. status is its state text: 已创建, 已付款, 预进行, 进行中, 已完成 or
 * 已评价. book_time is the booked start in milliseconds.
 */
public class Order implements Serializable {

	private static final long serialVersionUID = 6909084018488083440L;

	private Integer id;
	private String sid;
	private String status;
	private Integer product_id;
	private String product_name;
	private Integer picture_id;
	/**
	 * price and market_price are separate, so a screen can show the paid price next to the market
	 * one.
	 */
	private Double price;
	private Double market_price;
	private Integer count;
	private Double transport_fee;
	private Integer technician_id;
	private String technician_name;
	private String technician_phone;
	private String technician_avatar;
	private String address;
	/**
	 * Primitive coordinates: a missing value reads as 0, not null.
	 */
	private double lat;
	private double lng;
	/**
	 * The booked day, slot and book_time describe the same appointment; book_time is the one in
	 * milliseconds.
	 */
	private String book_date;
	private Integer slot;
	private Long book_time;

	public Integer getId() {
		return id;
	}

	public String getSid() {
		return sid;
	}

	public String getStatus() {
		return status;
	}

	public Integer getProduct_id() {
		return product_id;
	}

	public String getProduct_name() {
		return product_name;
	}

	public Integer getPicture_id() {
		return picture_id;
	}

	public Double getPrice() {
		return price;
	}

	public Double getMarket_price() {
		return market_price;
	}

	public Integer getCount() {
		return count;
	}

	public Double getTransport_fee() {
		return transport_fee;
	}

	public Integer getTechnician_id() {
		return technician_id;
	}

	public String getTechnician_name() {
		return technician_name;
	}

	public String getTechnician_phone() {
		return technician_phone;
	}

	public String getTechnician_avatar() {
		return technician_avatar;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * The only setter, so the address is the only field the client can change after the object is
	 * built.
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getBook_date() {
		return book_date;
	}

	public Integer getSlot() {
		return slot;
	}

	public Long getBook_time() {
		return book_time;
	}
}
