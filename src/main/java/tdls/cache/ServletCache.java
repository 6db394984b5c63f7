/*
 * Caches values in a Hashtable, wrapping each in a ServletCacheElement with a hit count and a
 * store time. subPut stores a value, get first purges elements past their limits and then returns
 * and counts a valid value, and containsKey checks the same limits without counting. The limits
 * are shared by all entries, and -1 passed to the setters means no limit. Going inactive clears
 * the cache and stops subPut storing anything until it is made active again.
 */
package tdls.cache;

import java.util.Enumeration;
import java.util.Hashtable;

import tdls.utils.ExceptionHandler;

/************************************************************************
* Implementation of the lightweight cache for storing recently used HTML
* pages. Elements expire after a maximum number of hits or a maximum
* live time.
*************************************************************************/
public class ServletCache extends Hashtable
{
    ///////////////////////////
    // private data members
    ///////////////////////////

    private int maxHits;
    /**
     * Compared with getLiveTime, so it is held in milliseconds; Long.MAX_VALUE means no time
     * limit.
     */
    private long maxTime;
    private boolean activeCache = true;


    ///////////////////////////
    // public methods
    ///////////////////////////


    public ServletCache()
    {
        // No hit limit and a lifetime of 60000 ms, which is one minute.
        this(Integer.MAX_VALUE, 60000L);
    }


    /**
     * TIME is taken in milliseconds, unlike setMaxTime which takes seconds; only TIME maps -1 to
     * no limit here.
     */
    public ServletCache(int HITS, long TIME)
    {
        maxHits = HITS;

        if (TIME == -1)
        maxTime = Long.MAX_VALUE;
        else
        maxTime = TIME;
    }

    public ServletCache(long TIME)
    {
        this(Integer.MAX_VALUE, TIME);
    }

    public synchronized boolean containsKey(Object key)
    {
        if ( super.containsKey(key) )
        {
            // test again if contents are still valid
            ServletCacheElement cage = (ServletCacheElement) super.get(key);
            // An element is valid only while both its hit count and its age are strictly below
            // their limits; the count is left unchanged here.
            if (cage.numberOfHits < maxHits && cage.getLiveTime() < maxTime)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        return false;
    }

    public void expireCache()
    {
        super.clear();
    }

    public Object expireElement(Object key)
    {
        return super.remove(key);
    }

    public synchronized Object get(Object key)
    {
        // first empty all timed-out elements
        removeExpiredElements();

        if ( super.containsKey(key) )
        {
            ServletCacheElement cage = (ServletCacheElement) super.get(key);
            if (cage.numberOfHits < maxHits && cage.getLiveTime() < maxTime)
            {
                // With maxHits 3, a fresh element is served at counts 0, 1 and 2 and refused after
                // that.
                ++cage.numberOfHits;    // if valid return the contents
                return cage.contents;
            }
        }
        return null;
    }

    public int getMaxHits()
    {
        return (maxHits == Integer.MAX_VALUE) ? -1 : maxHits;
    }


    public long getMaxTime()
    {
        // Converts milliseconds back to seconds, e.g. 30000 gives 30.
        return (maxTime == Long.MAX_VALUE) ? -1 : maxTime / 1000;
    }


    public boolean isCacheActive()
    {
        return activeCache;
    }


    private void removeExpiredElements()
    {
        for (Enumeration enu = keys(); enu.hasMoreElements();)
        {
            Object key = enu.nextElement();
            ServletCacheElement cage = (ServletCacheElement)super.get(key);
            if ( cage.numberOfHits > maxHits || cage.getLiveTime() > maxTime)
            expireElement(key);
        }
    }

    public void setCacheActive()
    {
        activeCache = true;
    }


    public void setCacheInactive()
    {
        activeCache = false;
        expireCache();
    }


    public void setMaxHits(int HITS)
    {
        if (HITS == -1)
        maxHits = Integer.MAX_VALUE;
        else
        maxHits = HITS;
    }


    /**
     * Takes seconds, so setMaxTime(30) stores 30000 ms.
     */
    public void setMaxTime(long TIME)
    {
        if (TIME == -1)
        maxTime = Long.MAX_VALUE;
        else
        maxTime = 1000L * TIME;
    }


    public synchronized Object subPut(Object key, Object value) throws NullPointerException
    {
        if (value != null)
        {
            // A value that is itself a cache element is refused and null is returned, so elements
            // are never nested.
            if ( value.getClass().getName().equals( "tdls.cache.ServletCacheElement" ) )
            {
                // a cache element passed as value is not stored; the request is just flushed
                ExceptionHandler.debugInfo("Java Bug ! (but catched appropriately by the TDLServlet)");
                return null;
            }
        }
        // The wrapper starts at zero hits and the current time; super.put returns the previous
        // wrapper for the key, not its contents.
        if (activeCache)
        return super.put( key, new ServletCacheElement(value, 0, System.currentTimeMillis()) );

        return null;
    }

}
