package cn.brisadex.customer.entity;

import java.io.Serializable;

/**
 * A health record a technician wrote for the customer. createTime is milliseconds as text.
 */
public class Record implements Serializable {

	private static final long serialVersionUID = 8798827812552036176L;

	private String technicianName;
	private String createTime;
	private String content;

	public String getTechnicianName() {
		return technicianName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getContent() {
		return content;
	}
}
