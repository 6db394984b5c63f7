/*
 * Writes debug text, exception stack traces and timestamped notes to TDLdebug.log, whose name is
 * prefixed by a static path. Each call opens the file, writes one block and closes it, so entries
 * reach disk at once. initLogFile truncates the file, and the other writers append to it. Write
 * failures are printed to standard error and are never thrown to the caller.
 */
package tdls.utils;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class ExceptionHandler {

	private static String logFilePath = "";

	public static void debugInfo(String info) {
		try {
			PrintWriter pw =
				new PrintWriter(
					new FileOutputStream(logFilePath + "TDLdebug.log", true));
			pw.println("<DEBUG>");
			pw.println(">>>> Message : " + info);
			pw.println("</DEBUG>");
			pw.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Writes each entry as its own DEBUG block, so the file is reopened once per key.
	 */
	public static void flushHashtable(Hashtable h){
		Enumeration e = h.keys();
		while(e.hasMoreElements()){
			Object obj = e.nextElement();
			debugInfo("Hashtable ["+obj+"] ["+h.get(obj)+"]");			
		}
	}

	public static void handleException(Exception e, String info) {
		try {
			PrintWriter pw =
				new PrintWriter(
					new FileOutputStream(logFilePath + "TDLdebug.log", true));
			pw.println("<EXCEPTION>\n>>>> Custom info : " + info);
			pw.println(">>>> Stack trace : \n");
			e.printStackTrace(pw);
			pw.println("</EXCEPTION>\n");
			pw.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	public static void initLogFile(){
		try {
			PrintWriter pw =
				new PrintWriter(
					new FileOutputStream(logFilePath + "TDLdebug.log", false));
			pw.println("<INIT>\nInitializing Log file\n</INIT>\n");
			pw.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}		
	}

	public static void setPathToLogFile(String pathToLogFile) {
		// The prefix is joined directly to the file name, so "logs/" gives "logs/TDLdebug.log" but
		// "logs" gives "logsTDLdebug.log".
		logFilePath = pathToLogFile;
	}

	public static void timeStamp(String info) {
		try {
			PrintWriter pw =
				new PrintWriter(
					new FileOutputStream(logFilePath + "TDLdebug.log", true));
			// Integer division gives whole seconds since the epoch.
			pw.println("<@" + System.currentTimeMillis() / 1000 + "> " + info);
			pw.println("----------------------------------");
			pw.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

}
