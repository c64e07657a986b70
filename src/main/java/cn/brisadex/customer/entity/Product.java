/*
 * Holds one product with getters only. Every field is a wrapper type, so any of them can be null.
 */
package cn.brisadex.customer.entity;

import java.io.Serializable;

/**
 * A massage product. A package (isPackage) is bought in a count of at least minCount.
 */
public class Product implements Serializable {

	private static final long serialVersionUID = 3907854432603376752L;

	private Integer id;
	private String name;
	private Integer pictureId;
	private Integer duration;
	private Double price;
	private Double marketPrice;
	/**
	 * Applies only when getIsPackage is true.
	 */
	private Integer minCount;
	/**
	 * A Boolean, so it can be null; unboxing a null in a condition throws NullPointerException, so
	 * callers check for null first.
	 */
	private Boolean isPackage;
	private String slogan;
	private String description;
	private String taboo;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getPictureId() {
		return pictureId;
	}

	public Integer getDuration() {
		return duration;
	}

	public Double getPrice() {
		return price;
	}

	public Double getMarketPrice() {
		return marketPrice;
	}

	public Integer getMinCount() {
		return minCount;
	}

	public Boolean getIsPackage() {
		return isPackage;
	}

	public String getSlogan() {
		return slogan;
	}

	public String getDescription() {
		return description;
	}

	public String getTaboo() {
		return taboo;
	}
}
