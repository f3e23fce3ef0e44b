package com.fendeza.taurus.localLogger;

import IFS.Common.ErrorCode;
import IFS.Common.Logger.LogEntryDO;

import com.caucho.hessian.client.HessianProxyFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Erlaubt Protokollierung auf lokaler Ebene mit Abgleich mit dem Central Logging.
 *
 */
public class LocalLogger  {
	
	//Konstanten
	private static final String logfileExtension = ".log";

	// Hashtabelle zur Verarbeitung mehrerer Sessions/Threads
	private Hashtable sessions = new Hashtable();

	public static int WILDCARD = -1;
	
	// Datenstruktur fuer Verbindungen
	private static Hashtable zeaConnections = new Hashtable();
	
	// Schwellwert fuer Nachrichten
	private static int threshold = 3;
	
	// Hashtable fuer nicht gesendete Nachrichten
	private static Hashtable unsentMessages = new Hashtable();
	
	// maximale Anzahl von nicht gesendeten Nachrichten
	private static int unsentMessagesMaxCapacity = 10;
	
	/* Vorlage, um einen Header in die Datei zu schreiben */
	private static String fileHeader = "This is IFS Logging System\n\n" +
	 	"Start der Programminstanz: " + getDateStringShort() + "\n\n\n\n";

    /**
     * Static, so a path set through setConfigFile also applies to instances created later. A
     * relative path resolves against the working directory.
     */
    private static String CONFIGFILE = "Logger.config";

    /**
     * Every new instance rereads the config file and overwrites the shared static threshold, which
     * changes posting for all other instances too.
     */
    public LocalLogger() { readConfig(); }

	/**
	 * Initialisiere den Logger fuer diese Session und erzeuge eine Datei in {@code outputPath}.
	 * Diese Datei steht dann dem Central Logging bei Bedarf zur Verfuegung.
	 * @param application Name der Anwendung
	 * @param sessionGUID Guid der Session
	 * @param outputPath Ausgabepfad fuer das lokale Log-File
	 * @param zeaURL URL des Hessian-Servers
	 * @return 0 bei Erfolg, negativer Wert bei Fehler
	 */
	public int Init(String application, String sessionGUID, String outputPath, String zeaURL) {
		// ret collects -10 for an invalid server URL and res collects the header write result, so
		// both failures add up, e.g. -10 + -2 = -12.
		int ret = 0;

        // Bestimme Filename (muss eindeutig sein)
        String filename = getFilename(application, outputPath);

		// suche nach Session-GUID
		SessionInfo currSession = new SessionInfo(outputPath, zeaURL, filename);
		if (sessions.contains(sessionGUID))
			sessions.remove(sessionGUID);
		
		// A repeated Init with the same GUID stores a new SessionInfo, which restarts both serial
		// counters at 1 and may pick a different file.
		sessions.put(sessionGUID, currSession);
		
		// Pruefe, ob Hessian-Verbindung bereits angelegt wurde und wenn nicht, lege sie an
		if (!zeaConnections.containsKey(zeaURL)) {
			try {
				HessianProxyFactory hf = new HessianProxyFactory();
				ZeaIF myzea = (ZeaIF) hf.create(ZeaIF.class, zeaURL);
				zeaConnections.put(zeaURL, myzea);
			}
			catch (MalformedURLException mfe) {
                System.out.println("Angegebene URL des HessianLogServers ung\u00fcltig:");
                System.out.println(mfe.toString());
                ret = -10;
            }
		}		
				
		// Header schreiben, wenn die Logdatei noch nicht existiert
		File file = new File (outputPath + "\\" + filename + logfileExtension);
		int res = 0;
		// Only a new file gets the header; an existing one, e.g. under the "_XXX" fallback name,
		// is appended to without it.
		if (!file.exists()) { 
			res = writeToFile(outputPath, filename, fileHeader);
		}

		return res + ret;
	}

	/**
	 * Shutdown wird ausgefuehrt, wenn der Logger entladen wird. 
	 * @param sessionGUID Guid der Session
	 * @return 0 bei Erfolg, -1 bei Fehler
	 */
	public int Shutdown(String sessionGUID) {
		// Hashtable rejects a null key with a NullPointerException, which ends up here as -1. An
		// unknown GUID still returns 0.
		try {
			sessions.remove(sessionGUID);
			return 0;
		} catch(Exception ex) {
            System.out.println("Fehler beim Protokollieren: " + ex.toString());
            return -1;
        }
    }

	/**
	 * Schreibe einen Log-Eintrag fuer eine Enter-Methode 
	 * @param sessionGUID Guid der Session
	 * @param location Ort des Methodenaufrufs
	 * @param method Aufgerufene Methode
	 * @param parameter comma-separierte Parameter zum Aufruf
	 * @param line Zeilennummer des Aufrufs
	 * @return 0 bei Erfolg, negativer Wert bei Fehler
	 */
	public int Enter(String application, String sessionGUID, String location, String source, String method, String parameter, Object[] parameters, int line) {
		// All entry methods follow this pattern: an unknown GUID writes nothing and returns -1,
		// and the local serial is read before it is incremented, so the first entry of a session
		// gets 1.
		if (sessions.containsKey(sessionGUID)) {
			SessionInfo currSession = (SessionInfo) sessions.get(sessionGUID);
			String outputPath = currSession.getPath();
			String guid = currSession.getSessionGUID();
            String filename = currSession.getFilename();
			int serialLocal = currSession.getSerialNumberLocal();
			currSession.incrementSerialNumberLocal();
			// The message is location + "()"; the parameter string is not logged, only the
			// parameters array.
			return writeToFile(outputPath, filename, (new LogEntryDO("ENTER", "INFO", location + "()", null, serialLocal, source, location, parameters,  method, line, guid, application)).toString());
		}
		else
			System.out.println("SessionID nicht bekannt!");
		return -1;
	}

	/**
	 * Schreibe einen Log-Eintrag fuer eine Leave-Methode 
	 * @param sessionGUID Guid der Session
	 * @param location Ort des Methodenaufrufs
	 * @param method Verlassene Methode
	 * @param parameter comma-separierte Parameter zum Aufruf 
	 * @param line Zeilennummer des Aufrufs
	 * @return 0 bei Erfolg, negativer Wert bei Fehler
	 */
	public int Leave(String application, String sessionGUID, String location, String source, String method, String parameter, int line) {
		if (sessions.containsKey(sessionGUID)) {
			SessionInfo currSession = (SessionInfo) sessions.get(sessionGUID);
			String outputPath = currSession.getPath();
			String guid = currSession.getSessionGUID();
            String filename = currSession.getFilename();
			int serialLocal = currSession.getSerialNumberLocal();
			currSession.incrementSerialNumberLocal();
			return writeToFile(outputPath, filename, (new LogEntryDO("LEAVE", "INFO", parameter, null, serialLocal, 
					source, location, null,  method, line, guid, application)).toString());
		}
		else
			System.out.println("SessionID nicht bekannt!");
		return -1;
	}	

	/**
	 * Schreibe einen Log-Eintrag fuer eine Decision-Methode 
	 * @param sessionGUID Guid der Session
	 * @param location Ort des Methodenaufrufs
	 * @param method Verlassene Methode
	 * @param parameter comma-separierte Parameter zum Aufruf
	 * @param line Zeilennummer des Aufrufs
	 * @return 0 bei Erfolg, negativer Wert bei Fehler
	 */
	public int Decision(String application, String sessionGUID, String location, String source, String method, String parameter, int line) {
		if (sessions.containsKey(sessionGUID)) {
			SessionInfo currSession = (SessionInfo) sessions.get(sessionGUID);
			String outputPath = currSession.getPath();
			String guid = currSession.getSessionGUID();
            String filename = currSession.getFilename();
			int serialLocal = currSession.getSerialNumberLocal();
			currSession.incrementSerialNumberLocal();
			return writeToFile(outputPath, filename, (new LogEntryDO("DECISION", "INFO", parameter, null, serialLocal, 
					source, location, null,  method, line, guid, application)).toString());
		}
		else
			System.out.println("SessionID nicht bekannt!");
		return -1;
	}	
    
	/**
	 * Schreibe eine Read-Operation 
	 * @param sessionGUID Guid der Session
	 * @param level Debug-Level (hier egal)
	 * @param partnerService Partnerservice
	 * @param partnerContent Lesender Inhalt
	 * @param location Ort des Methodenaufrufs
	 * @param outputScope Output Scope des Aufrufs (hier egal)
	 * @param parameter comma-separierte Parameter zum Aufruf
	 * @param logContent Protokolldaten (hier egal)
	 * @param line Zeilennummer des Aufrufs
	 * @return 0 bei Erfolg, negativer Wert bei Fehler
	 */	
	public int Read(String application, String sessionGUID, String level, String partnerService, String partnerContent, String location, String outputScope, String parameter, Object logContent, int line) {
		if (sessions.containsKey(sessionGUID)) {
			SessionInfo currSession = (SessionInfo) sessions.get(sessionGUID);
			String outputPath = currSession.getPath();
			String guid = currSession.getSessionGUID();
            String filename = currSession.getFilename();
			int serialLocal = currSession.getSerialNumberLocal();
			currSession.incrementSerialNumberLocal();
			// Read and Receive record partnerService as the source, Write and Send record
			// outputScope as the target; logContent is not used in any of them.
			String msg = "read from " + partnerService + ", data = " + partnerContent;
			return writeToFile(outputPath, filename, (new LogEntryDO("READ", level, msg, null, serialLocal, 
					location, parameter, null,  outputScope, line, guid, application)).toString());
		}
		else
			System.out.println("SessionID nicht bekannt!");
		return -1;
	}
	
	/**
	 * Schreibe eine Write-Operation 
	 * @param sessionGUID Guid der Session
	 * @param level Debug-Level (hier egal)
	 * @param outputScope Output Scope des Aufrufs (hier egal)
	 * @param partnerContent Lesender Inhalt
	 * @param location Ort des Methodenaufrufs
	 * @param partnerService Partnerservice
	 * @param parameter comma-separierte Parameter zum Aufruf
	 * @param logContent Protokolldaten (hier egal)
	 * @param line Zeilennummer des Aufrufs
	 * @return 0 bei Erfolg, negativer Wert bei Fehler
	 */	
	public int Write(String application, String sessionGUID, String level, String outputScope, String partnerContent, String location, String partnerService, String parameter, Object logContent, int line) {
		if (sessions.containsKey(sessionGUID)) {
			SessionInfo currSession = (SessionInfo) sessions.get(sessionGUID);
			String outputPath = currSession.getPath();
			String guid = currSession.getSessionGUID();
            String filename = currSession.getFilename();
			int serialLocal = currSession.getSerialNumberLocal();
			currSession.incrementSerialNumberLocal();
			String msg = "write to " + outputScope + ", data = " + partnerContent;
			return writeToFile(outputPath, filename, (new LogEntryDO("WRITE", level, msg, null, serialLocal, 
					location, parameter, null,  partnerService, line, guid, application)).toString());
		}
		else
			System.out.println("SessionID nicht bekannt!");
		return -1;
	}
	
	/**
	 * Schreibe eine Receive-Operation 
	 * @param sessionGUID Guid der Session
	 * @param level Debug-Level (hier egal)
	 * @param partnerService Partnerservice
	 * @param partnerContent Lesender Inhalt
	 * @param location Ort des Methodenaufrufs
	 * @param outputScope Output Scope des Aufrufs (hier egal)
	 * @param parameter comma-separierte Parameter zum Aufruf
	 * @param logContent Protokolldaten (hier egal)
	 * @param line Zeilennummer des Aufrufs
	 * @return 0 bei Erfolg, negativer Wert bei Fehler
	 */
	public int Receive(String application, String sessionGUID, String level, String partnerService, String partnerContent, String location, String outputScope, String parameter, Object logContent, int line) {
		if (sessions.containsKey(sessionGUID)) {
			SessionInfo currSession = (SessionInfo) sessions.get(sessionGUID);
			String outputPath = currSession.getPath();
			String guid = currSession.getSessionGUID();
            String filename = currSession.getFilename();
			int serialLocal = currSession.getSerialNumberLocal();
			currSession.incrementSerialNumberLocal();
			String msg = "receive from " + partnerService + ", data = " + partnerContent;
			return writeToFile(outputPath, filename, (new LogEntryDO("RECEIVE", level, msg, null, serialLocal, 
					location, parameter, null,  outputScope, line, guid, application)).toString());
		}
		else
			System.out.println("SessionID nicht bekannt!");
		return -1;
	}

	/**
	 * Schreibe eine Send-Operation 
	 * @param sessionGUID Guid der Session
	 * @param level Debug-Level (hier egal)
	 * @param outputScope Output Scope des Aufrufs (hier egal)
	 * @param partnerContent Lesender Inhalt
	 * @param location Ort des Methodenaufrufs
	 * @param partnerService Partnerservice
	 * @param parameter comma-separierte Parameter zum Aufruf
	 * @param logContent Protokolldaten (hier egal)
	 * @param line Zeilennummer des Aufrufs
	 * @return 0 bei Erfolg, negativer Wert bei Fehler
	 */
	public int Send(String application, String sessionGUID, String level, String outputScope, String partnerContent, String location, String partnerService, String parameter, Object logContent, int line) {
		if (sessions.containsKey(sessionGUID)) {
			SessionInfo currSession = (SessionInfo) sessions.get(sessionGUID);
			String outputPath = currSession.getPath();
			String guid = currSession.getSessionGUID();
            String filename = currSession.getFilename();
			int serialLocal = currSession.getSerialNumberLocal();
			currSession.incrementSerialNumberLocal();
			String msg = "send to " + outputScope + ", data = " + partnerContent;
			return writeToFile(outputPath, filename, (new LogEntryDO("SEND", level, msg, null, serialLocal, 
					location, parameter, null,  partnerService, line, guid, application)).toString());
		}
		else
			System.out.println("SessionID nicht bekannt!");
		return -1;
	}

	/**
	 * Handelt den Progress-Befehl ab
	 * @param sessionGUID Guid der Session
	 * @param level Debug-Level (hier egal)
	 * @param debugText Text des Progressbefehls
	 * @param location Ort des Methodenaufrufs
	 * @param outputScope Output Scope des Aufrufs (hier egal)
	 * @param parameter comma-separierte Parameter zum Aufruf
	 * @param logContent Zu protokollierender Inhalt
	 * @param line Zeilennummer des Aufrufs
	 * @return 0 bei Erfolg, negativer Wert bei Fehler
	 */
	public int Progress(String application, String sessionGUID, String level, String debugText, String location, String outputScope, String parameter, Object logContent, int line) {
		if (sessions.containsKey(sessionGUID)) {
			SessionInfo currSession = (SessionInfo) sessions.get(sessionGUID);
			String outputPath = currSession.getPath();
			String guid = currSession.getSessionGUID();
            String filename = currSession.getFilename();
			int serialLocal = currSession.getSerialNumberLocal();
			currSession.incrementSerialNumberLocal();
			// A non-null logContent goes on its own line after debugText.
			String msg = "";
			if (null != logContent)
				msg = debugText + "\n" + logContent.toString();
			else
				msg = debugText;
			return writeToFile(outputPath, filename, (new LogEntryDO("PROGRESS", level, msg, null, serialLocal, 
					location, parameter, null,  outputScope, line, guid, application)).toString());
		}
		else
			System.out.println("SessionID nicht bekannt!");
		return -1;
	}

	/**
	 * Handelt den CProt-Befehl ab
	 * @param sessionGUID Guid der Session
	 * @param level Debug-Level (hier egal)
	 * @param debugText Text des CProt-Befehls
	 * @param location Ort des Methodenaufrufs
	 * @param outputScope Output Scope des Aufrufs (hier egal)
	 * @param logContent Zu protokollierender Inhalt
	 * @param line Zeilennummer des Aufrufs
	 * @return 0 bei Erfolg, negativer Wert bei Fehler
	 */
	public int CProt(String application, String sessionGUID, String level, String debugText, String location, String outputScope, String parameter, Object logContent, int line) {
		if (sessions.containsKey(sessionGUID)) {
			SessionInfo currSession = (SessionInfo) sessions.get(sessionGUID);
			String outputPath = currSession.getPath();
			String guid = currSession.getSessionGUID();
            String filename = currSession.getFilename();
			int serialLocal = currSession.getSerialNumberLocal();
			currSession.incrementSerialNumberLocal();
			String msg = "";
			if (null != logContent)
				msg = debugText + "\n" + logContent.toString();
			else
				msg = debugText;
			LogEntryDO ledo = new LogEntryDO("CPROT", level, msg, null, serialLocal, 
					location, parameter, null,  outputScope, line, guid, application);
			// The local write happens first and its result is returned. Posting never changes the
			// return value, and a failed post is only queued.
			int res = writeToFile(outputPath, filename, ledo.toString());
			post(ledo, sessionGUID);			
			return res;
		}
		else
			System.out.println("SessionID nicht bekannt!");
		return -1;
	}

	/**
	 * Handelt den Log-Befehl ab
	 * @param sessionGUID Guid der Session
	 * @param level Debug-Level (hier egal)
	 * @param debugText Text des Log-Befehls
	 * @param location Ort des Methodenaufrufs
	 * @param outputScope Output Scope des Aufrufs (hier egal)
	 * @param logContent Zu protokollierender Inhalt
	 * @param line Zeilennummer des Aufrufs
	 * @return 0 bei Erfolg, negativer Wert bei Fehler
	 */
	public int Log(String application, String sessionGUID, String level, String debugText, String location, String outputScope, String parameter, Object logContent, int line) {
		if (sessions.containsKey(sessionGUID)) {
			SessionInfo currSession = (SessionInfo) sessions.get(sessionGUID);
			String outputPath = currSession.getPath();
			String guid = currSession.getSessionGUID();
            String filename = currSession.getFilename();
			int serialLocal = currSession.getSerialNumberLocal();
			currSession.incrementSerialNumberLocal();
			String msg = "";
			if (null != logContent)
				msg = debugText + "\n" + logContent.toString();
			else
				msg = debugText;
			LogEntryDO ledo = new LogEntryDO("LOG", level, msg, null, serialLocal, 
					location, parameter, null,  outputScope, line, guid, application);
			int res = writeToFile(outputPath, filename, ledo.toString());
			post(ledo, sessionGUID);
			return res;
		}
		else
			System.out.println("SessionID nicht bekannt!");
		return -1;
	}

    /**
     * Setze Konfigurationsdatei
     * @param config
     */
    public void setConfigFile(String config) {
        // Changes the static path for all instances and rereads it at once; a missing file leaves
        // threshold unchanged.
        CONFIGFILE = config;
        readConfig();
    }

    /**
	 * Erzeuge aktuellen Datum und Zeit in einem String in kurzer Form
	 * @return DateTime-String
	 */	
	private static String getDateStringShort() {
		// Also called when the class loads, so the start time in the file header is the class load
		// time, not the Init time. A new SimpleDateFormat per call avoids sharing one between
		// threads.
		SimpleDateFormat dt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return dt.format(new Date());
	}
	
	/**
	 * Poste LogEntryDO in einen Webservice
	 * @param ledo Log Entry Data Object
	 * @param sessionGUID Guid der Session
	 */	
	private void post(LogEntryDO ledo, String sessionGUID) {
		// Entries reach central logging only if threshold is low enough for their level: ERROR
		// needs at most 3, WARNING 2, SUCCESS 1, INFO 0. With the default 3 only ERROR and any
		// other level string are posted.
		if ("ERROR".equals(ledo.logLevel) && threshold > 3) return;
		if ("WARNING".equals(ledo.logLevel) && threshold > 2) return;
		if ("SUCCESS".equals(ledo.logLevel) && threshold > 1) return;
		if ("INFO".equals(ledo.logLevel) && threshold > 0) return;
		// An unknown session leaves serial -1 and an empty URL, so no proxy is found, the call
		// below throws, and the entry is queued under that empty key.
		int serialCentral = -1;
		String vzURL = "";
		// The central serial is separate from the local one and advances only for entries that
		// passed the threshold, so the two numberings differ.
		synchronized (sessions) {
		    if (sessions.containsKey(sessionGUID)) {
	            SessionInfo currSession = (SessionInfo) sessions.get(sessionGUID);
	            serialCentral = currSession.getSerialNumberCentral();
	            currSession.incrementSerialNumberCentral();
	            vzURL = currSession.getUrlZea();            
	        }
		}
		ledo.setSerial(serialCentral);
		ErrorCode ret = new ErrorCode(1);
		try {
			ArrayList retMsgs = new ArrayList();
			retMsgs.add(ledo); 
			ret = ((ZeaIF) zeaConnections.get(vzURL)).PostMessages(retMsgs);
			// Any positive value means the entry was not accepted and goes to the backlog. Zero or
			// negative counts as delivered and triggers sending the backlog.
			if (ret.value > 0) {
				insertUnsentMessage(vzURL, ledo);
			}
			else {
				System.out.println("Nachricht gesendet: ");
				System.out.println(ledo.toString());
				flushMessages(vzURL);
			}
		} catch (Exception e) {
			insertUnsentMessage(vzURL, ledo);
			System.out.println("Fehler beim Senden: " + e);
		}
	}
	
	/**
	 * Uebertrage Log-Nachrichten, die im Cache liegen, an das zentrale Logging
	 * @param vzURL Url zum Verzeichnisdienst 
	 */		
	private void flushMessages(String vzURL) {
		try {
			if (unsentMessages.containsKey(vzURL)) {
				// The whole backlog goes out in one call and is dropped only when the server
				// answers 0. On any other answer or an exception it stays for the next delivered
				// post.
				Vector messages = (Vector) unsentMessages.get(vzURL);
				ErrorCode ret;
				ArrayList retMsgs = new ArrayList(messages);
					ret = ((ZeaIF) zeaConnections.get(vzURL)).PostMessages(retMsgs);
				if (ret.value == 0)
					synchronized (unsentMessages) {
						// nur die gesendeten Nachrichten entfernen, inzwischen hinterlegte bleiben
						messages.removeAll(retMsgs);
						if (messages.isEmpty())
							unsentMessages.remove(vzURL);
					}
			}
		} catch (Exception e) {
		}
		
	}
	
	
	/**
	 * Schreibe Daten in eine Log-Datei (synchron) 
	 * @param path Datei-Pfad
	 * @param filename Datei-Name
	 * @param str Zu schreibender String
	 * @return 0 bei Erfolg, negativer Wert bei Fehler
	 */	
	private synchronized int writeToFile(String path, String filename, String str) {
		OutputStreamWriter out = null;
		int ret = 0;
        // Paths are joined with a backslash, so the directory has to be given in Windows form.
        filename += logfileExtension;
		// schreibe an das Ende der Datei
		try {
			// Appends in UTF-8; each entry is followed by three line feeds that separate it from
			// the next one.
			out = new OutputStreamWriter(new FileOutputStream(path + "\\" + filename, true),"UTF8");
			out.write(str + "\n\n\n");
			out.close();
		} catch (Exception ex) {
			// Only a missing file or directory is handled by creating it. Any other error returns
			// -2 without writing.
			if (!"java.io.FileNotFoundException".equals(ex.getClass().getName())) { 
				System.out.println("Fehler beim Protokollieren: " + ex.toString());
				return -2;
			} else {
				// The method is synchronized on the instance, so entries of different sessions of
				// one logger don't interleave in a shared file. Separate instances are not
				// coordinated.
				File dir = new File(path);
				// generiere Verzeichnis, falls es noch nicht existiert
				if (!dir.exists()) {
					try {
						dir.mkdirs();
					} catch (Exception e) {
						System.out.println("Log-Verzeichnis " + path + " konnte nicht angelegt werden!");
						System.out.println(e.toString());
						return -1;
					}
				}
				// generiere Datei
				try {
					File fileToStore = new File(path + "\\" + filename);
					// On this path the entry is written with the platform default encoding and
					// without the trailing separator lines.
					if (!fileToStore.exists()) { 
						out = new FileWriter(fileToStore, true);
						out.write(str);
						out.close();																														
					} else {
						// die Datei existiert, laesst sich aber nicht zum Schreiben oeffnen
						System.out.println("Fehler beim Protokollieren: " + ex.toString());
						return -2;
					}
				} catch (Exception ex1) {
					System.out.println("Fehler beim Protokollieren: " + ex1.toString());
					return -2;
				}
			}
		} finally {
			try {
				out.close();
			} catch (Exception e) {
				System.out.println("Fehler beim Schliessen des FileWriters: " + e);
			}
		}
		return ret;
	}

    private void readConfig() {
        BufferedReader input = null;
        try {
        input =  new BufferedReader(new FileReader(CONFIGFILE));
        String line = input.readLine();
        while (line != null) {
            // Only lines with "#" in the first column are comments; an indented "#" line is
            // parsed.
            if (!line.startsWith("#")) {   // kein Kommentar
            	String[] lineParts = line.split("=");
            	// A line must split into exactly two parts, so a key without a value or "a=b=c" is
            	// skipped without a message.
            	if (lineParts.length == 2) {
            		lineParts[0] = lineParts[0].trim();
            		lineParts[1] = lineParts[1].trim();
            		
            		if (lineParts[0].equals("Threshold")) {
            			// A non-numeric value throws and stops reading the rest of the file; the
            			// previous threshold stays.
            			threshold = Integer.parseInt(lineParts[1]);
            		} else {
            			System.out.println("Unbekannter Parameter: " + line);
            		}
            	}
            	
            }
            line = input.readLine();
        }
        input.close();
        }
        catch (Exception e) {
        	// A missing or unreadable file is not fatal. threshold keeps its current value,
        	// initially 3.
        	System.out.println("Hinweis: die Konfigurationsdatei unter dem Pfad " + CONFIGFILE + " konnte nicht verarbeitet werden.");
            System.out.println("Die Konfigurationsdatei kann nachtr\u00e4glich durch andere Komponenten bereitgestellt werden.");
        }
        finally {
            // Datei auch nach einem Lesefehler schliessen
            try {
                if (input != null) input.close();
            } catch (Exception e) {
            }
        }
    }
	
	/**
	 * Hinterlege eine Nachricht, die noch ans Central Logging uebertragen werden kann.
	 * @param vzURL Url zum Verzeichnisdienst 
	 * @param ledo Log Entry Data Object
	 */	
	private void insertUnsentMessage(String vzURL, LogEntryDO ledo) {
		// The backlog is kept per server URL in a static table shared by all instances.
		synchronized (unsentMessages) {
			if (unsentMessages.containsKey(vzURL)) {
				Vector messages = (Vector) unsentMessages.get(vzURL);
				messages.add(ledo);
				// At most ten entries are kept. The eleventh drops the oldest, so a long outage loses
				// the earliest messages.
				if (messages.size() > unsentMessagesMaxCapacity)
					messages.removeElementAt(0);
				// Update Nachrichten-Vector
				unsentMessages.put(vzURL, messages);
			}
			else {
				// erste nicht gesendete Nachricht
				Vector messages = new Vector();
				messages.add(ledo);
				unsentMessages.put(vzURL, messages);
			}
		}
	}	
	
	/**
	 * Bestimme einen eindeutigen Filename innerhalb des angegebenen Pfads (synchronisiert)
	 * @param name Basisname der Datei
	 * @param path Pfad der Datei
	 * @return Dateiname
	 */	
	private static synchronized String getFilename(String name, String path) {
		// Example: if "app.log" exists and "app_001.log" does not, this returns "app_001". The
		// counter is zero-padded to three digits and runs up to 999.
		String fname = name + logfileExtension;
		try {
			if (new File(path, fname).exists()) {
				// Die Datei existiert bereits: stelle eindeutigen Namen fest
				for (int i=1; i<1000; i++) {
					String j = Integer.toString(i);
					while (j.length()<3) j = "0" + j;
					String fname2 = name + "_" + j + logfileExtension;
					if (!(new File(path, fname2)).exists())
						return name + "_" + j;
				}
				// Ueberall voll: gebe Default zurueck
			    return name + "_XXX";
			}
			else return name;
		}
		catch (Exception e) {
			System.out.println("Fehler beim Bestimmen des Dateinamens:\n" + e.toString());
			// Any file system error falls back to the same "_XXX" name as a full directory.
			return name + "_XXX";
		}
	}


}
