/*
 * Plain holder with three public string fields and no behaviour.
 */
package tdls.db;

public class ThreeStringContainer
{
    public String st1;
    public String st2;
    public String st3;
}
