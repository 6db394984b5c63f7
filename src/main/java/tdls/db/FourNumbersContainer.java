/*
 * Plain holder with four public int fields and no behaviour.
 */
package tdls.db;

public class FourNumbersContainer
{
    public int n1, n2, n3, n4;
}
