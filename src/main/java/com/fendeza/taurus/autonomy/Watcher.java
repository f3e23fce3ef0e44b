/*
 * Runs as a background loop that matches server processes in the Windows task list to ports in the
 * server range and reports them to the DescriptorManager. Each round sleeps first. checkTasklist
 * then updates a map from process id to port, using an empty string for ids seen but not yet tied
 * to a port, and unregisters ids that have disappeared. Only when some id still lacks a port does
 * run probe every port in the range through the Connector, setting an id's port from the first
 * port that reports it.
 */
package com.fendeza.taurus.autonomy;

import com.fendeza.taurus.localLogger.LocalLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Watcher implements Runnable
{
	DescriptorManager manager = null;
	Connector connector = null;
	AutonomyConfiguration configuration = null;

	LocalLogger logger = null;
	String componentName = "Autonomy";
	String sessionId="00000000-0000-0000-0000-000000000000";
	String className = "Watcher";
	String sourceName = "Watcher.java";

	public Watcher(LocalLogger log, DescriptorManager descrManager, Connector serverConnector, AutonomyConfiguration conf) {
		logger = log;
		manager = descrManager;
		connector = serverConnector;
		configuration = conf;
	}

	@Override
	public void run() {
		// Lives for the whole thread, so known ids and their ports carry over from one round to
		// the next.
		Hashtable processIds = new Hashtable();			
		int portBase = manager.getPortBase();
		int portRange = manager.getPortRange();
		int port = portBase;
		int portId = 0;

		while (true)
		{
			try
			{
				// sleep configurable watcher interval
				Thread.sleep(configuration.watcherSleepDuration * 1000);
			}
			catch (Exception e)
			{
				// Any exception during the sleep, an interrupt included, ends the thread.
				System.out.println("Watcher: Unerwartet aufgewacht");
				return;
			}

			// Skips the port scan when every listed process already has a port.
			if (!checkTasklist(processIds))
			{
				continue;	
			}

			// check for available connection to a server instance;
			System.out.println("Watcher: Prüfen der Verbindung im Server-Portbereich gestartet");
			for (int index = 0; index < portRange; index++) {

				// check connection on each port of the range
				port = portBase + index;
				// A nonzero result is used as the process id answering on that port, and 0 skips
				// the port.
				portId = connector.checkConnection(port, false);
				if (portId != 0)
				{
					System.out.println("Watcher: gelieferte Id: " + portId);
					String strId = Integer.toString(portId);
					System.out.println("Watcher: Anzahl bekannter Ids: " + processIds.size());
					// Ids not found in the task list are ignored, and an id that already has a
					// port is not registered again.
					if (processIds.containsKey(strId))
					{
						String strPortNumber = (String)processIds.get(strId);
						if (strPortNumber == "")
						{
							processIds.remove(strId);
							strPortNumber = Integer.toString(port);

							// process without port yet, now register
							System.out.println("Watcher: neuer Prozess wird registriert");
							processIds.put(strId, strPortNumber);
							manager.registerProcess(port, portId);
						}
					}
				}
			}
		}
	}

	// return true, if running server processes without a known port exist
	private boolean checkTasklist(Hashtable processIds)
	{
		String sourceLocation = "checkTasklist";

		boolean blnResult = false;
		// Starts as a copy of the known ids, and each one found in the task list is taken out, so
		// what remains are ended processes. For example, known {"1200":"5003","1300":""} with only
		// 1200 listed leaves {"1300"}, which is dropped without unregistering because it has no
		// port.
		Hashtable createdIds = new Hashtable();
		String strId = "";
		String strPortNumber = "";

		// copy all known ids; those still running are removed while reading the task list
		Enumeration iterator = processIds.keys();
		while (iterator.hasMoreElements())
		{
			strId = (String)iterator.nextElement();
			createdIds.put(strId, "");
		}

		try
		{
			Runtime runtime = Runtime.getRuntime();
			// With /NH, tasklist prints one process per line and no header, with the image name
			// first and the process id second.
			Process process = runtime.exec("tasklist /NH");
			InputStream stream = process.getInputStream();

			try
			{
				InputStreamReader streamReader = new InputStreamReader(stream);
				BufferedReader reader = new BufferedReader(streamReader);

				String line = reader.readLine();

				while (line != null)
				{
					// Lines are matched by their prefix against the configured program name.
					if (line.startsWith(configuration.programName))
					{
						StringTokenizer st = new StringTokenizer(line);
						// skip the image name
						st.nextToken();
						strId = st.nextToken();

						// A new id is added after the copy was made, so it cannot be counted as
						// ended in this round.
						if (!processIds.containsKey(strId))
						{
							System.out.println("Watcher: neuer Server-Prozess gefunden: " + strId);
							processIds.put(strId, "");
							blnResult = true;
						}
						else
						{
							strPortNumber = (String)processIds.get(strId);
							if (strPortNumber == "")
							{
								blnResult = true;
							}
						}

						if (createdIds.containsKey(strId))
						{
							// server process still alive and known, do not delete from first hash table
							createdIds.remove(strId);
						}
					}

					line = reader.readLine();
				}

				if (createdIds.size() > 0)
				{
					System.out.println("Watcher: Deregistrierung verschwundener Prozesse");
					// process ids no longer present in the task list
					iterator = processIds.keys();
					while (iterator.hasMoreElements())
					{
						strId = (String)iterator.nextElement();
						if (createdIds.containsKey(strId))
						{
							strPortNumber = (String)processIds.get(strId);
							processIds.remove(strId);

							System.out.println("Watcher: Prozess-Id: " + strId + " Port: " + strPortNumber);
							// processes that never got a port were never registered
							if (strPortNumber.length() > 0)
							{
								int id = Integer.parseInt(strId);
								int port = Integer.parseInt(strPortNumber);
								manager.unregisterProcess(port, id);
							}
						}
					}
				}

				reader.close();
				streamReader.close();
				stream.close();
			}
			catch (Exception e)
			{
				System.out.println("Watcher: Ausnahme bei tasklist-Auswertung: " + e);
				logger.Log(componentName,sessionId, "ERROR", "Ausnahme bei tasklist-Auswertung: " + e,
							className,sourceName, sourceLocation,"", LocalLogger.WILDCARD);
			}
			finally
			{
				// Stroeme und Prozess von tasklist auch im Fehlerfall freigeben
				stream.close();
				process.getErrorStream().close();
				process.getOutputStream().close();
				process.destroy();
			}
		}
		catch (Exception ex)
		{
			// If the command cannot be started, no ids change and false is returned.
			System.out.println("Watcher: Ausnahme bei tasklist-Verarbeitung: " + ex);
			logger.Log(componentName,sessionId, "ERROR", "Ausnahme bei tasklist-Verarbeitung: " + ex, 
							className,sourceName, sourceLocation,"", LocalLogger.WILDCARD);
		}

		return blnResult;
	}
}
