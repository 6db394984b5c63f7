/*
 * Holds a class name, method name, argument type names and a persistence flag. These come either
 * from separate strings or from one string of the form "a.b.C.run(int, String)". When one string
 * is parsed, everything before the last dot preceding "(" becomes className and the final dotted
 * token becomes methodName. The text between "(" and ")" is split on commas into trimmed argument
 * entries.
 */
package tdls.utils;

import java.util.StringTokenizer;

public class MethodInvocation {

	public String className, methodName;
	public String[] argumentList;
	/**
	 * Always equals argumentList.length.
	 */
	public int numberOfArguments; // in list
	public boolean isPersistent;

	public MethodInvocation(String unparsedString) {
		this(unparsedString, false);
	}

	public MethodInvocation(
		String classNm,
		String methodNm,
		String argumentTypeString,
		boolean is_persistent) {
		className = classNm;
		methodName = methodNm;

		// StringTokenizer skips empty tokens, so "" gives no arguments and "int,,long" gives two.
		StringTokenizer tk = new StringTokenizer(argumentTypeString, ",");
		this.numberOfArguments = tk.countTokens();
		this.argumentList = new String[numberOfArguments];
		for (int i = 0; i < numberOfArguments; i++) {
			argumentList[i] = tk.nextToken().trim();
		}
		isPersistent = is_persistent;
	}

	public MethodInvocation(String unparsedString, boolean isPersistent) {
		className = "";
		// Needs a "(", otherwise indexOf returns -1 and substring throws.
		String className_methodName = unparsedString.substring(0, unparsedString.indexOf("("));
		// For "a.b.C.run(int, String)" this is "int, String)".
		String operationsList =
			unparsedString.substring(unparsedString.indexOf("(") + 1, unparsedString.length());
		// get className and methodName
		StringTokenizer tk1 = new StringTokenizer(className_methodName, ".");
		int numberOfTokens = tk1.countTokens();
		for (int i = 0; i < numberOfTokens - 1; i++) {
			className += tk1.nextToken() + ".";
		}
		// Needs at least one dot before "(", or className stays empty and substring(0, -1) throws.
		// "a.b.C.run" gives "a.b.C".
		className = className.substring(0, className.length() - 1).trim(); //remove the last "."
		methodName = tk1.nextToken().trim(); // final token

		//parse argument list
		tk1 =
			new StringTokenizer(
				operationsList.substring(
					operationsList.indexOf("(") + 1,
					operationsList.indexOf(")")),
				",");
		this.numberOfArguments = tk1.countTokens();
		this.argumentList = new String[numberOfArguments];
		for (int i = 0; i < this.numberOfArguments; i++) {
			argumentList[i] = tk1.nextToken().trim();
		}

		this.isPersistent = isPersistent;
	}

}
