package cn.brisadex.customer.entity;

import java.io.Serializable;

/**
 * The house number typed on the address add screen.
 */
public class Number implements Serializable {

	private static final long serialVersionUID = 8929174465697169433L;

	private String number;

	public void setNumber(String number) {
		this.number = number;
	}
}
