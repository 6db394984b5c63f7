/*
 * Plain holder with public fields grouping two java.sql dates and a string.
 */
package tdls.db;

import java.sql.Date;

public class DateStringContainer
{
    public Date dt1;
    public Date dt2;
    public String string;
}
