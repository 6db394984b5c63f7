/*
 * Wraps a cached database value with its hit count and store time; getLiveTime gives its age in
 * milliseconds.
 */
package tdls.db;

public class DbCacheElement
{
    Object contents;
    int numberOfHits;
    long setTime;

    public DbCacheElement(Object contents, int numberOfHits, long setTime)
    {
        this.contents=contents;
        this.numberOfHits=numberOfHits;
        this.setTime=setTime;
    }

    public long getLiveTime()
    {
        return System.currentTimeMillis() - setTime;
    }
}
