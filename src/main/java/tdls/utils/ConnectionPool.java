package tdls.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tdls.db.dbPropertyReader;

public class ConnectionPool implements Runnable {

	/**
	 * Idle time in ms before purge closes a pooled connection: 600000 ms is 10 minutes.
	 */
	static final long EXPIRATION_TIME = 600000L;

	// Connection pool //
	// Connection URL -> ConnectionGroup
	private Hashtable connectionGroups;
	private Hashtable connectionsInUse; // Connection -> ConnectionEntry

	private int maxConnections;

	private boolean running = true;

	public ConnectionPool() {
		// Default limit of 17 open connections per URL.
		this(17);
	}

	public ConnectionPool(int maxConnections) {
		this.maxConnections = maxConnections;
		connectionGroups = new Hashtable();
		connectionsInUse = new Hashtable();
		running = true;
		// Starts the purge loop in run(), which repeats while running is true. It is a daemon, so
		// it does not keep the process alive.
		Thread purger = new Thread(this);
		purger.setDaemon(true);
		purger.start();
	}

	/**
	 * Closes the connection and frees its slot in the group, so a caller blocked in getConnection
	 * can open a new one.
	 */
	public void disposeConnection(Connection p) {

		ConnectionEntry ce = (ConnectionEntry) connectionsInUse.get(p);
		if (ce != null) {
			connectionsInUse.remove(p);
			ce.dispose();
		}

		dbPropertyReader.disposeStatement(p);

	}

	/**
	 * One ConnectionGroup per URL, created on first request. The call blocks while that group is
	 * at its limit with no idle entry, holding only that group's lock.
	 */
	public Connection getConnection(String url)
		throws SQLException {

		ConnectionGroup group;
		synchronized (this) {
			group = (ConnectionGroup) connectionGroups.get(url);
			if (group == null) {
				group = new ConnectionGroup(url, maxConnections);
				connectionGroups.put(url, group);
			}
		}

		ConnectionEntry c = group.getConnection();
		Connection con = c.getConnection();

		connectionsInUse.put(con, c);

		return con;
	}

	/**
	 * Returns the entry to its group's idle list but leaves it in connectionsInUse. A connection
	 * not from this pool is ignored.
	 */
	public void releaseConnection(Connection p) {

		ConnectionEntry ce = (ConnectionEntry) connectionsInUse.get(p);
		if (ce != null) {
			ce.release();
		}

	}

	public synchronized void run() {
		while (running) {
			try {
				// Wakes every 500000 ms (about 8.3 minutes) to close expired idle connections and
				// drop groups with none left open.
				wait(500000L);
			} catch (InterruptedException ex) {
			}

			// cleanup
			Enumeration e = connectionGroups.keys();
			while (e.hasMoreElements()) {
				Object obj = e.nextElement();
				ConnectionGroup group = (ConnectionGroup) connectionGroups.get(obj);
				if (group.purge()) {
					group.dispose();
					connectionGroups.remove(obj);
				}
			}
		}
	}

	//	 Inner class - one of the connections in the pool //
	class ConnectionEntry {
		ConnectionGroup cg;
		Connection conn;
		long lastRelease = 0L;

		ConnectionEntry(String url, ConnectionGroup cg) throws SQLException {
			this.cg = cg;
			conn = DriverManager.getConnection(url);
		}

		void release() {
			// purge() measures idle time from this timestamp.
			lastRelease = System.currentTimeMillis();
			cg.releaseConnection(this);
		}

		void dispose() {
			cg.disposeConnection(this);
			try {
				conn.close();
			} catch (Exception e) {
			}
		}

		Connection getConnection() {
			return conn;
		}
	}

	//  Inner class - the connections sharing one connection URL //
	class ConnectionGroup {
		Vector connections;
		String connectionString;
		int counter;
		int maxConnections;

		ConnectionGroup(String connectionString, int maxConnections) {
			this.maxConnections = maxConnections;
			this.connectionString = connectionString;
			connections = new Vector();
			counter = 0;
		}

		synchronized ConnectionEntry getConnection() throws SQLException {
			// counter counts every connection opened for this group, whether idle or lent out.
			while (connections.size() == 0 && counter >= maxConnections) {
				try {
					wait();
				} catch (InterruptedException ex) {
				}
			}
			if (connections.size() > 0) {
				ConnectionEntry ce = (ConnectionEntry) connections.elementAt(0);
				connections.removeElementAt(0);
				return ce;
			} else {
				counter++;
				return new ConnectionEntry(connectionString, this);
			}
		}

		synchronized void releaseConnection(ConnectionEntry c) {
			connections.addElement(c);
			// Wakes one caller waiting in getConnection.
			notify();
		}

		synchronized void disposeConnection(ConnectionEntry c) {
			counter--;
			notify();
		}

		synchronized boolean purge() {
			int i = 0;
			while (i < connections.size()) {
				ConnectionEntry c = (ConnectionEntry) connections.elementAt(i);
				if (System.currentTimeMillis() - c.lastRelease
					> EXPIRATION_TIME) {
					// i is not advanced after a removal, because later entries shift down into
					// slot i. dispose() lowers counter through disposeConnection.
					connections.removeElementAt(i);
					c.dispose();
				} else {
					i++;
				}
			}
			// True tells run() to drop this group.
			if (counter == 0) {
				return true;
			}
			return false;
		}

		void dispose() {
		}
	}
}
