package cn.brisadex.customer.entity;

import java.io.Serializable;

/**
 * A customer address: its name (the address text), city and coordinates.
 */
public class Addr implements Serializable {

	private static final long serialVersionUID = 842588459090616809L;

	private Integer id;
	private String name;
	private String city;
	private double lat;
	private double lng;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	/** The name: the address screens' suggestion lists (ArrayAdapter) show an Addr by it. */
	@Override
	public String toString() {
		return name;
	}
}
