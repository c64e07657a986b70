package cn.brisadex.customer.utils;

public class StringUtils {

	public static <T> String nullToEmpty(T obj) {
		return obj == null ? "" : String.valueOf(obj);
	}

	/**
	 * Joins the elements of srcArr, separated by linkStr.
	 */
	public static <T> String linkWith(T[] srcArr, String linkStr) {
		// Null elements print as "null". For example, ["a","b"] with "," gives "a,b", and a null
		// or empty array gives "".
		StringBuilder sb = new StringBuilder();
		if (srcArr != null && srcArr.length > 0) {
			for (T each : srcArr) {
				sb.append(String.valueOf(each)).append(linkStr);
			}
			// drop the trailing separator
			sb.setLength(sb.length() - String.valueOf(linkStr).length());
		}
		return sb.toString();
	}

}
