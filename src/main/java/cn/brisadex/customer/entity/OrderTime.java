/*
 * One bookable time slot on a date, ordered and compared only by its slot number. Slots 17 to 46
 * map to half-hour clock labels from 8:30 to 23:00 through sTimeMap, and getTime turns a slot into
 * that label. compareTo sorts by slot, and equals and hashCode look only at slot, so two entries
 * with the same slot but different ids or dates count as equal in a set. The isSelected flag
 * travels with the slot and plays no part in comparison.
 */
package cn.brisadex.customer.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OrderTime implements Serializable, Comparable<OrderTime>{
	
	private static final long serialVersionUID = -769062021433759444L;

	private Integer id;
	
	private String date;
	
	private Integer slot;
	
	private Integer type;
	
	private boolean isSelected;
	
	public OrderTime(){
		
	}
	
	public OrderTime(Integer id, String date, Integer slot, Integer type, boolean isSelected){
		this.id = id;
		this.date = date;
		this.slot = slot;
		this.type = type;
		this.isSelected = isSelected;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public Integer getSlot() {
		return slot;
	}

	public void setSlot(Integer slot) {
		this.slot = slot;
	}
	
	/**
	 * Each slot is a count of half hours since midnight: slot 17 is 17 × 30 = 510 minutes, which
	 * is 8:30, and slot 46 is 1380 minutes, which is 23:00.
	 */
	public final static Map<Integer, String> sTimeMap = new HashMap<Integer, String>();
	static{
		sTimeMap.put(17, "8:30");
		sTimeMap.put(18, "9:00");
		sTimeMap.put(19, "9:30");
		sTimeMap.put(20, "10:00");
		sTimeMap.put(21, "10:30");
		sTimeMap.put(22, "11:00");
		sTimeMap.put(23, "11:30");
		sTimeMap.put(24, "12:00");
		sTimeMap.put(25, "12:30");
		sTimeMap.put(26, "13:00");
		sTimeMap.put(27, "13:30");
		sTimeMap.put(28, "14:00");
		sTimeMap.put(29, "14:30");
		sTimeMap.put(30, "15:00");
		sTimeMap.put(31, "15:30");
		sTimeMap.put(32, "16:00");
		sTimeMap.put(33, "16:30");
		sTimeMap.put(34, "17:00");
		sTimeMap.put(35, "17:30");
		sTimeMap.put(36, "18:00");
		sTimeMap.put(37, "18:30");
		sTimeMap.put(38, "19:00");
		sTimeMap.put(39, "19:30");
		sTimeMap.put(40, "20:00");
		sTimeMap.put(41, "20:30");
		sTimeMap.put(42, "21:00");
		sTimeMap.put(43, "21:30");
		sTimeMap.put(44, "22:00");
		sTimeMap.put(45, "22:30");
		sTimeMap.put(46, "23:00");
	}
	
	public String getTime(){
		String time = "";
		// A slot outside 17 to 46, or a null slot, leaves the label as an empty string.
		if(sTimeMap.containsKey(slot)){
			time = sTimeMap.get(slot);
		}
		return time;
	}
	
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public int compareTo(OrderTime another) {
		// Both slots are unboxed here, so a null slot on either side throws NullPointerException.
		// Example: slot 20 compared with 18 returns 1.
		if(this.slot < another.slot){
			return -1;
		}else if(this.slot > another.slot){
			return 1;
		}else{
			return 0;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only slot so that it stays consistent with equals, which also compares only slot.
		result = prime * result + ((slot == null) ? 0 : slot.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses an exact class match, so an instance of a subclass is never equal to a plain
		// OrderTime.
		if (getClass() != obj.getClass())
			return false;
		OrderTime other = (OrderTime) obj;
		if (slot == null) {
			if (other.slot != null)
				return false;
		} else if (!slot.equals(other.slot))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "OrderTime [id=" + id + ", date=" + date + ", slot=" + slot + ", type=" + type + ", isSelected="
				+ isSelected + "]";
	}
}
