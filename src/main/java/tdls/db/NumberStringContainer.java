/*
 * Plain holder pairing one int with one string through public fields.
 */
package tdls.db;

public class NumberStringContainer
{
    public int number;
    public String string;
}
