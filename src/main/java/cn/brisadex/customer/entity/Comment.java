package cn.brisadex.customer.entity;

import java.io.Serializable;

/**
 * A customer comment on a technician: who wrote it and what it says.
 */
public class Comment implements Serializable {

	private static final long serialVersionUID = 6599916227579343219L;

	private String name;
	private String content;

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}
}
