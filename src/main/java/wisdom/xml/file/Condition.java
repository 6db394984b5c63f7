package wisdom.xml.file;

import java.util.Vector;

/**
 * Conditions that a row of an exported table must all meet.
 */
public class Condition {

    Vector columns = new Vector();
    Vector operators = new Vector();
    Vector values = new Vector();

    public void addAndCondition(String column, char operator, String value) {
        columns.addElement(column);
        operators.addElement(new Character(operator));
        values.addElement(value);
    }
}
