/*
 * Receives prefetch requests as a URI path plus a query string.
 */
package tdls.prefetch;

public interface Prefetchable {
    public void doPrefetch(String uri, String query) ;
}
