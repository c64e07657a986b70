package cn.brisadex.customer.entity;

import java.io.Serializable;

/**
 * The transport fee for a technician to reach an address, with a message to show.
 */
public class TransportFeeData implements Serializable {

	private static final long serialVersionUID = 4566169896763013208L;

	private Double transportFee;
	private String message;

	public Double getTransportFee() {
		return transportFee;
	}

	public String getMessage() {
		return message;
	}
}
