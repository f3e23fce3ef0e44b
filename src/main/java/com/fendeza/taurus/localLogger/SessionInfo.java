/*
 * Holds one logging session's output path, server URL, log filename and two serial counters, each
 * starting at 1, which callers read and then increment to number local and centrally posted
 * entries.
 */
package com.fendeza.taurus.localLogger;

/**
 * Hilfsklasse zum Speichern von Sessiondaten (in der Hashtable {@code sessions} in der Klasse LocalLogger).
 *
 */
public class SessionInfo {
	private String outputPath;
	private int serialNumberLocal;
	private int serialNumberCentral;
	private String sessionGUID;
	private String zeaURL;
	private String filename;
	
	public SessionInfo(String outputPath, String zeaURL, String filename) {
		this.outputPath = outputPath;
		// The session GUID is the text after the last backslash of outputPath, so "C:\logs\abc"
		// gives "abc", and a path without a backslash gives the whole path (lastIndexOf -1 plus 1
		// is 0).
		this.sessionGUID = outputPath.substring(outputPath.lastIndexOf("\\")+1);
		this.zeaURL = zeaURL;
        this.filename = filename;
		this.serialNumberLocal = 1;
		this.serialNumberCentral = 1;
	}
	public String getPath() {
		return outputPath;
	}
	public int getSerialNumberLocal() {
		return serialNumberLocal;
	}
	public int getSerialNumberCentral() {
		return serialNumberCentral;
	}
	public String getSessionGUID() {
		return sessionGUID;
	}
	public void incrementSerialNumberLocal() {
		serialNumberLocal++;
	}
	public void incrementSerialNumberCentral() {
		serialNumberCentral++;
	}
	public String getUrlZea() {
		return zeaURL;
	}
    public String getFilename() {
        return filename;
    }

}
