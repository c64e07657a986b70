package cn.brisadex.customer.entity;

import java.io.Serializable;

/**
 * The home page ad: its picture and the link a tap opens.
 */
public class Ad implements Serializable {

	private static final long serialVersionUID = 3930417178486488809L;

	private String img;
	private String link;

	public String getImg() {
		return img;
	}

	public String getLink() {
		return link;
	}
}
