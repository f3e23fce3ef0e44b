/*
 * Keeps a table of server descriptors keyed by port, holding both instances this component starts
 * and processes from outside that are reported through registerProcess. New descriptors get a
 * random unused port from portBase up to portBase+portRange-1. getFreeDescriptor hands out an idle
 * owned descriptor by marking it busy, and shutdownRequired counts idle owned descriptors against
 * the idle limit. Every public method is synchronized on the manager, so table reads and updates
 * from the watcher and other callers do not interleave.
 */
package com.fendeza.taurus.autonomy;

import com.fendeza.taurus.localLogger.LocalLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public class DescriptorManager {

	/**
	 * Maps the port as a decimal string, e.g. "5003", to its ServerDescriptor, so every lookup
	 * must convert the int port with Integer.toString to match.
	 */
	Hashtable descriptors = new Hashtable();
	Random random = new Random();

	LocalLogger logger = null;
	String componentName = "Autonomy";
	String sessionId="00000000-0000-0000-0000-000000000000";
	String className = "DescriptorManager";
	String sourceName = "DescriptorManager.java";

	/**
	 * These are static, so each constructor call overwrites them for every instance with values
	 * from the configuration passed in.
	 */
	static int portBase = 0;
	static int portRange = 0;
	static int idleLimit = 0;

	public DescriptorManager(LocalLogger loggerObject, AutonomyConfiguration config) {
		logger = loggerObject;

		portBase = config.portBase;
		portRange = config.portRange;
		idleLimit = config.idleProcessLimit;
	}

	public synchronized int getPortBase() {
		return portBase;
	}
	public synchronized int getPortRange() {
		return portRange;
	}

	/**
	 * Builds the port from a free offset and stores the descriptor under it: base 5000 plus offset
	 * 3 gives key "5003". The descriptor starts busy, so getFreeDescriptor skips it until
	 * freeServer is called.
	 */
	public synchronized ServerDescriptor getNewDescriptor() throws Exception {
		String sourceLocation = "getNewDescriptor";

		int port = portBase + getNewPort();
		System.out.println("Port berechnet: " + port);
		logger.Log(componentName,sessionId, "INFO", "Port berechnet: " + port, className,sourceName, sourceLocation,"", LocalLogger.WILDCARD);

		ServerDescriptor descriptor = new ServerDescriptor(port);
		descriptors.put(Integer.toString(port), descriptor);

		return descriptor;
	}

	/**
	 * Returns the first owned, non-busy descriptor it manages to allocate, in the table's
	 * unspecified order, or null if there is none. tryAllocateServer does the final check and sets
	 * busy under the descriptor's own lock.
	 */
	public synchronized ServerDescriptor getFreeDescriptor() {
		String sourceLocation = "getFreeDescriptor";
		ServerDescriptor descriptor = null;

		Enumeration iterator = descriptors.keys();
		while (iterator.hasMoreElements()) {
			Object tableKey = iterator.nextElement();

			descriptor = (ServerDescriptor)descriptors.get(tableKey);
			if ((!descriptor.isExternal()) && (!descriptor.isBusy())) {
				System.out.println("Deskriptorverwaltung: Freie Instanz gefunden: " + descriptor.getPort());
				logger.Log(componentName,sessionId, "INFO", "Freie Instanz gefunden: " + descriptor.getPort(), 
							className,sourceName, sourceLocation,"", LocalLogger.WILDCARD);

				// try to allocate the server
				if (descriptor.tryAllocateServer()) {
					return descriptor;
				}
			}
		}

		return null;
	}

	/**
	 * Called only from the synchronized getNewDescriptor, so the manager lock is already held.
	 * Returns an offset in 0..portRange-1 whose port is not yet a key.
	 */
	private int getNewPort() throws Exception {
		String sourceLocation = "getNewPort";
		int offset = -1;
		// if no port is free, throw exception
		if (descriptors.size() == portRange) {
			logger.Log(componentName,sessionId, "FATAL", "Keine Ports im Portbereich mehr vorhanden", className,sourceName, sourceLocation,"", LocalLogger.WILDCARD);
			throw new Exception("Keine Ports im Portbereich mehr vorhanden");
		}

		// pick random offsets until one maps to a port not yet in the table
		do {
			// Each draw is uniform over the range: with 9 of 10 in-range ports taken, about one
			// draw in ten succeeds.
			offset = random.nextInt(portRange);
		} while (descriptors.containsKey(Integer.toString(portBase + offset)));

		return offset;
	}

	/**
	 * Builds one line per descriptor with its port, process id and state. The external check comes
	 * first, so an external descriptor is never reported as used or free. An empty table gives a
	 * fixed message.
	 */
	public synchronized String getStatistics() {
		String statistics = "";

		Enumeration iterator = descriptors.keys();
		while (iterator.hasMoreElements()) {
			Object tableKey = iterator.nextElement();

			ServerDescriptor descriptor = (ServerDescriptor)descriptors.get(tableKey);
			statistics += "Port: " + descriptor.getPort() + " Prozess-Id: " + descriptor.getProcessId();
			if (descriptor.isExternal()) {
				statistics += " fremdverwaltet\n";
			} else if (descriptor.isBusy()) {
				statistics += " eigener, wird verwendet\n";
			} else {
				statistics += " eigener, frei\n";
			}
		}

		if (statistics == "") {
			statistics = "Keine Aeneas-Instanzen bekannt";
		}

		return statistics;
	}

	/**
	 * Returns null both for an unknown port and for an external descriptor, so only owned
	 * descriptors come back.
	 */
	public synchronized ServerDescriptor getDescriptor(int port) {
		String strPort = Integer.toString(port);
		if (descriptors.containsKey(strPort)) {
			ServerDescriptor descriptor = (ServerDescriptor)descriptors.get(strPort);
			if (!descriptor.isExternal()) {
				return descriptor;
			}
		}

		return null;
	}

	/**
	 * Compares server objects by reference and includes external descriptors. A null argument
	 * returns null without scanning.
	 */
	public synchronized ServerDescriptor getDescriptor(Object server) {
		if (server != null) {
			Enumeration iterator = descriptors.keys();
			while (iterator.hasMoreElements()) {
				Object tableKey = iterator.nextElement();
	
				ServerDescriptor descriptor = (ServerDescriptor)descriptors.get(tableKey);
				if (descriptor.getServerObject() == server) {
					return descriptor;
				}
			}
		}

		return null;
	}

	public synchronized void removeDescriptor(int port) {
		String strPort = Integer.toString(port);
		if (descriptors.containsKey(strPort)) {
			descriptors.remove(strPort);
		}
	}

	/**
	 * Removes the entry only when its stored process id equals the given id. On a mismatch the
	 * entry is kept and an error is logged. Watcher calls this for processes that have left the
	 * task list.
	 */
	public synchronized void unregisterProcess(int port, int id) {
		String sourceLocation = "unregisterProcess";
		logger.Log(componentName,sessionId, "INFO", "Server an Port " + port + " mit Prozess-Id " + id + " wird deregistriert",
					className,sourceName, sourceLocation,"", LocalLogger.WILDCARD);

		String strPort = Integer.toString(port);
		if (descriptors.containsKey(strPort)) {
			ServerDescriptor descriptor = (ServerDescriptor)descriptors.get(strPort);
			if (descriptor.getProcessId() == id) {
				System.out.println("Deskriptorverwaltung: Deskriptor fuer Port: " + port + " und Id: " + id + " wird entfernt");
				logger.Log(componentName,sessionId, "SUCCESS",
							"Deskriptor fuer Port: " + port + " und Id: " + id + " wird entfernt",
							className,sourceName, sourceLocation,"", LocalLogger.WILDCARD);
				descriptors.remove(strPort);
			} else {
				System.out.println("Deskriptorverwaltung: Fehler, Deskriptor fuer Port: " + port + " hat die Id: "
									+ descriptor.getProcessId() + " und nicht " + id);
				logger.Log(componentName,sessionId, "ERROR",
							"Deskriptor fuer Port: " + port + " hat die Id: "
							+ descriptor.getProcessId() + " und nicht " + id,
							className,sourceName, sourceLocation,"", LocalLogger.WILDCARD);
			}
		}
	}

	/**
	 * An unknown port becomes a new external descriptor carrying the id. For a known port, only an
	 * external descriptor has its id replaced, and an owned descriptor keeps its stored id.
	 */
	public synchronized void registerProcess(int port, int id) {
		String sourceLocation = "registerProcess";
		System.out.println("Deskriptorverwaltung: Registrierung, Port " + port + ", Id: " + id);
		logger.Log(componentName,sessionId, "INFO", "Server an Port " + port + " mit Prozess-Id " + id + " wird registriert",
					className,sourceName, sourceLocation,"", LocalLogger.WILDCARD);

		String strPort = Integer.toString(port);
		ServerDescriptor descriptor = null;
		if (!descriptors.containsKey(strPort)) // new external process
		{
			System.out.println("Deskriptorverwaltung: Fremder Prozess an Port " + port + " mit der Id: " + id);
			logger.Log(componentName,sessionId, "INFO", "Server an Port " + port + " mit Prozess-Id " + id + " ist ein Fremdprozess",
						className,sourceName, sourceLocation,"", LocalLogger.WILDCARD);

			descriptor = new ServerDescriptor(port);
			descriptor.setProcessId(id);
			descriptor.setExternal(true);
			descriptors.put(strPort, descriptor);
		}
		else
		{
			System.out.println("Deskriptorverwaltung: Bekannter Prozess an Port " + port + ", erwartete Id: " + id);
			logger.Log(componentName,sessionId, "INFO", "Server an Port " + port + " mit Prozess-Id " + id + " ist bekannt",
						className,sourceName, sourceLocation,"", LocalLogger.WILDCARD);

			// known descriptor: only the process id of an external process is updated
			descriptor = (ServerDescriptor)descriptors.get(strPort);
			System.out.println("Deskriptorverwaltung: tatsaechliche Id: " + descriptor.getProcessId());
			if (((descriptor.isExternal()) && (descriptor.getProcessId() != id))) {
				descriptor.setProcessId(id);
			}
		}
	}

	/**
	 * Returns true once the number of owned, non-busy descriptors reaches the idle limit. With
	 * idleLimit 2, two idle instances already give true, and an idleLimit of 0 always gives true.
	 */
	public synchronized boolean shutdownRequired() {
		String sourceLocation = "shutdownRequired";
		int counter = 0;

		Enumeration iterator = descriptors.keys();
		while (iterator.hasMoreElements()) {
			Object tableKey = iterator.nextElement();

			ServerDescriptor descriptor = (ServerDescriptor)descriptors.get(tableKey);
			if ((!descriptor.isExternal()) && (!descriptor.isBusy())) {
				System.out.println("Deskriptorverwaltung: Freie Instanz gefunden: " + descriptor.getPort());
				logger.Log(componentName,sessionId, "INFO", "Freie Instanz gefunden: " + descriptor.getPort(), 
							className,sourceName, sourceLocation,"", LocalLogger.WILDCARD);
				counter++;
			}
		}

		if (counter >= idleLimit) {
			return true;	
		} else {
			return false;	
		}
	}

}
