package cn.brisadex.customer.entity;

import java.io.Serializable;

/**
 * A technician (推拿师). distance is in metres (the server's, or the client's from the booking
 * address; km in the favourites list); userDistance is in km from the user, the server's or
 * worked out by the home list.
 */
public class Massage implements Serializable {

	private static final long serialVersionUID = 3241534117284949503L;

	private Integer id;
	private String name;
	private String avatar;
	private String phone;
	private String levelName;
	private String serviceArea;
	private String description;
	private double lat;
	private double lng;
	private int goodCount;
	private int normalCount;
	private int badCount;
	private int commentsCount;
	private int dailyCount;
	private boolean busy;
	private double proScore;
	private double comScore;
	private double intimeScore;
	private boolean isFavorite;
	private double distance;
	private double userDistance;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getPhone() {
		return phone;
	}

	public String getLevelName() {
		return levelName;
	}

	public String getServiceArea() {
		return serviceArea;
	}

	public String getDescription() {
		return description;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public int getGoodCount() {
		return goodCount;
	}

	public int getNormalCount() {
		return normalCount;
	}

	public int getBadCount() {
		return badCount;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public int getDailyCount() {
		return dailyCount;
	}

	public boolean isBusy() {
		return busy;
	}

	public double getProScore() {
		return proScore;
	}

	public double getComScore() {
		return comScore;
	}

	public double getIntimeScore() {
		return intimeScore;
	}

	public boolean getIsFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getUserDistance() {
		return userDistance;
	}

	public void setUserDistance(double userDistance) {
		this.userDistance = userDistance;
	}

	/**
	 * The same technician (same id): HomeFragment finds the row to replace with a copy that another
	 * screen broadcasts.
	 */
	@Override
	public boolean equals(Object o) {
		return o == this || (o instanceof Massage && id != null && id.equals(((Massage) o).id));
	}

	@Override
	public int hashCode() {
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}
