/*
 * Handlers for template tags. Each handler evaluates its argument expressions, works on the shared
 * attribute store, and returns either the output of its child elements or an empty string. An
 * evaluated empty string counts as false and any other value as true. IF raises an IFLEVEL counter
 * and stores its result under "IFLEVELCONDITION" plus that level, so THEN and ELSE read the flag
 * of the innermost enclosing IF.
 */
package tdls.tags;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.StringTokenizer;

import tdls.utils.ExceptionHandler;

public class General extends TDLTag {
	/**
	 * An empty expression reuses the stored CONNECTION_STRING, and a new one is saved for later
	 * calls. An SQLException is passed to ExceptionHandler and setConn is skipped.
	 */
	public String CONNECT(String connection_string) {
		String conn = evaluateExpression(connection_string);
		if (conn.equals("")) {
			conn = getStringAttrValue("CONNECTION_STRING");
		} else {
			setStringAttrValue("CONNECTION_STRING", conn);
		}
		try {
			setConn(DriverManager.getConnection(conn));
		} catch (SQLException s) {
			ExceptionHandler.handleException(s, "TAGS:WW_CONNECT");
		}
		return "";
	}

	public String DOCUMENT() {
		return parseChildren();
	}

	public String ELSE() {
		if (getIntAttrValue("IFLEVELCONDITION"+getIntAttrValue("IFLEVEL")) == 0) {
			return parseChildren();
		} else {
			return "";
		}
	}

	public String FOR(String counterExpression, String initExpression, String endExpression, String stepExpression) {
		String counter, final_substring;
		String initValue, endValue, step;
		float iv, ev, stp;

		counter = evaluateExpression(counterExpression);
		initValue = evaluateExpression(initExpression);
		endValue = evaluateExpression(endExpression);
		step = evaluateExpression(stepExpression);
		final_substring = "";

		iv = new Float(initValue).floatValue();
		ev = new Float(endValue).floatValue();
		stp = new Float(step).floatValue();

		// The bounds are inclusive: init 1, end 3, step 1 sets the counter to 1, 2 and 3. The loop
		// stops only once the counter passes the end value.
		for(float cv = iv; cv <= ev; cv += stp) {
			setFloatAttrValue(counter, cv);
			final_substring += parseChildren();
		}
		return final_substring;
	}

	public String IF(String condition) {
		String final_substring, c;

		final_substring = "";
		c = evaluateExpression(condition);
		// The level is raised before the flag is stored, so in nested IFs the inner one writes
		// IFLEVELCONDITION2 and the outer keeps IFLEVELCONDITION1.
		setIntAttrValue("IFLEVEL", getIntAttrValue("IFLEVEL")+1);
		if (!c.equals("")) {
			setIntAttrValue("IFLEVELCONDITION"+getIntAttrValue("IFLEVEL"), 1);
		} else {
			setIntAttrValue("IFLEVELCONDITION"+getIntAttrValue("IFLEVEL"), 0);
		}

		final_substring += parseChildren();

		// The flag is removed and the level lowered, so any THEN or ELSE that follows sees the
		// outer level again.
		removeAttrValue("IFLEVELCONDITION"+getIntAttrValue("IFLEVEL"));
		setIntAttrValue("IFLEVEL", getIntAttrValue("IFLEVEL")-1);
		return final_substring;
	}

	public String INSERT(String field) {
		return evaluateExpression(field);
	}

	public String ITERATION(String variableExpression, String list) {
		String variable, final_substring;
		StringTokenizer st;
		String token;

		variable = evaluateExpression(variableExpression);
		final_substring = "";
		// The list itself is not evaluated, and tokenizing skips empty items. For "a,,b" the
		// children are parsed twice, once with each evaluated token.
		st = new StringTokenizer(list, ",");

		while(st.hasMoreElements()) {
			token = (String)st.nextElement();
			setStringAttrValue(variable, evaluateExpression(token));
			final_substring += parseChildren();
		}

		return final_substring;
	}
	
	public String SET(String destination, String value) {
		setStringAttrValue(evaluateExpression(destination), evaluateExpression(value));
		return "";
	}

	public String THEN() {
		if (getIntAttrValue("IFLEVELCONDITION"+getIntAttrValue("IFLEVEL")) == 1) {
			return parseChildren();
		} else {
			return "";
		}
	}

	public String WHILE(String condition) {
		String final_substring, c;
		final_substring = "";
		c = evaluateExpression(condition);
		while(!c.equals("")) {
			final_substring += parseChildren();
			// The condition is evaluated again after each pass, so the children must change what
			// it reads for the loop to end.
			c = evaluateExpression(condition);
		}
		return final_substring;
	}
}
