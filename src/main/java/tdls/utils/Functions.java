/*
 * Static conversions between char, int, String and BigDecimal, where bad numeric input yields -1.
 */
package tdls.utils;

import java.math.BigDecimal;

public class Functions {

	public static int char2Int(char ch) {
		try {
			// '7' gives 7, while a non-digit such as 'a' gives -1.
			return Integer.parseInt("" + ch);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static BigDecimal int2BigDecimal(int number) {
		Integer number_i = new Integer(number);
		// The int goes through double, which holds every int exactly.
		return new BigDecimal(number_i.doubleValue());
	}

	public static String int2String(int number) {
		return String.valueOf(number);
	}

	public static int string2Int(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// Bad input and "-1" both return -1.
			return -1;
		}
	}

}
