package cn.brisadex.customer.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The logged-in customer, as the server sends it and as the local database keeps it. The id is
 * the server's. userdAddr is the address in use (the default location), stored serialized.
 */
@DatabaseTable(tableName = "user")
public class User implements Serializable {

	private static final long serialVersionUID = 2871734318962519436L;

	@DatabaseField(id = true)
	private Integer id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String phone;
	@DatabaseField
	private String avatar;
	@DatabaseField
	private double balance;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Addr userdAddr;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getAvatar() {
		return avatar;
	}

	public double getBalance() {
		return balance;
	}

	public Addr getUserdAddr() {
		return userdAddr;
	}

	public void setUserdAddr(Addr userdAddr) {
		this.userdAddr = userdAddr;
	}
}
