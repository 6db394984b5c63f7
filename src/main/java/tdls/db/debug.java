/*
 * Holds a compile-time DEBUG flag that is set to true.
 */
package tdls.db;

public class debug
{
    public static final boolean DEBUG=true;
}
