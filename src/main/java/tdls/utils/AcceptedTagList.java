/*
 * Stores MethodInvocation objects parsed from "invocation|flag" strings, where a flag of exactly
 * "1" marks them persistent.
 */
package tdls.utils;

import java.util.Hashtable;

public class AcceptedTagList extends Hashtable {

	public synchronized Object subPut(Object key, Object value)
		throws NullPointerException {
		// A value without "|" makes indexOf return -1 and substring throw, and a non-String value
		// throws ClassCastException.
		int index1 = ((String) value).indexOf("|");
		String invocation = ((String) value).substring(0, index1);
		String flagString = ((String) value).substring(
			((String) value).indexOf("|") + 1,
			((String) value).length());
		boolean flag = flagString.equals("1");
		MethodInvocation m = new MethodInvocation(invocation, flag);

		return super.put(key, m);
	}
}
