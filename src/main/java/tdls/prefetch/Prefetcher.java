/*
 * Background task that asks a Prefetchable to fetch every foil listed after the current one.
 * setIdVector, setParams and setServlet must all be called before run, which reads the vector of
 * FoilInfoContainer entries, the request fields and the target. isRunning reports a flag that is
 * set only while run is executing.
 */
package tdls.prefetch;

import java.util.Vector;

import tdls.db.FoilInfoContainer;

public class Prefetcher implements Runnable {
	private Prefetchable localServlet;
	private String key;
	private String show;
	private String mode;
	private String folder;
	private int 	value;
	private int 	fieldId;
	private int 	presentation;
	private int 	currentId;

	private Vector 	vid;

	private boolean thIsRunning;

	public Prefetcher() {
		folder = null;
		key = null;
		show = null;
		mode = null;
		value = 0;
		fieldId = 0;
		presentation = 0;
		currentId = 0;

		localServlet = null;
		vid = null;
		thIsRunning = false;
	}

	public boolean isRunning() {
		return thIsRunning;
	}

	public void run() {
		int index_of_current = 0;
		thIsRunning = true;
		// If no entry matches currentId, the index stays 0 and prefetching starts at the second
		// entry. If several entries match, the last match is used.
		for(int i = 0; i < vid.size(); i++){
			if(((FoilInfoContainer)vid.elementAt(i)).id == currentId)
				index_of_current = i;

		}
		for(int i = index_of_current + 1; i < vid.size(); i++){
			// With key "k", value 3, fieldId 2, presentation 1, foil 7, show "s" and mode "m", the
			// query is "k=3&fld=2&pres=1&foil=7&show=s&mode=m".
			String uri = "/" + folder + "/middle.tdl";
			String param	 = key + "=" + value + "&fld=" + fieldId + "&pres=" + presentation + "&foil=" + ((FoilInfoContainer)vid.elementAt(i)).id +
				"&show=" + show + "&mode=" + mode;
			localServlet.doPrefetch(uri, param);
		}
		thIsRunning = false;
	}

	public void setIdVector(Vector v) {
		vid = v;
	}

	public void setParams(String f, String k, int v, int fid, int pres, int cid, String s, String m) {
		folder 	= f;
		key 	= k;
		show	= s;
		mode	= m;

		value 	= v;
		fieldId = fid;
		presentation = pres;
		currentId = cid;
	}

	public void setServlet(Prefetchable p) {
		localServlet = p;
	}
}
