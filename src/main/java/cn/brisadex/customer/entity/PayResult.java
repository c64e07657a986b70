package cn.brisadex.customer.entity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Alipay's pay result string, e.g. resultStatus={9000};result={...};memo={...}, split into its
 * parts. A part that is missing stays null.
 */
public class PayResult {

	/** One key={value} part; a value ends only where the next part or the string begins/ends. */
	private static final Pattern PART = Pattern
			.compile("(resultStatus|result|memo)=\\{(.*?)\\}(?=;(?:resultStatus|result|memo)=\\{|$)", Pattern.DOTALL);

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		Matcher matcher = PART.matcher(rawResult);
		while (matcher.find()) {
			if ("resultStatus".equals(matcher.group(1))) {
				resultStatus = matcher.group(2);
			} else if ("result".equals(matcher.group(1))) {
				result = matcher.group(2);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
