/*
 * Holds the state of one server instance: its port, process id, busy flag, whether it is managed
 * from outside, its process handle and its server object. Every accessor is synchronized on the
 * descriptor, so the check and set in tryAllocateServer cannot interleave with freeServer.
 */
package com.fendeza.taurus.autonomy;

public class ServerDescriptor {

	private int port = 0;
	private int processId = 0;
	/**
	 * Starts busy, so a new descriptor cannot be allocated until freeServer runs.
	 */
	private boolean serverBusy = true;
	private boolean external = false;
	private Process process = null;
	private Object server = null;

	private ServerDescriptor() {
	}

	public ServerDescriptor(int portNumber) {
		port = portNumber;
	}

	public synchronized int getPort() {
		return port;
	}

	public synchronized void setPort(int portNumber) {
		port = portNumber;
	}

	public synchronized int getProcessId() {
		return processId;
	}

	public synchronized void setProcessId(int id) {
		processId = id;
	}

	public synchronized boolean isBusy() {
		return serverBusy;
	}

	/**
	 * Returns true only to the caller that switches the flag from free to busy.
	 */
	public synchronized boolean tryAllocateServer() {
		if (serverBusy) {
			// Server is already in use
			return false;
		} else {
			// Alloc server
			serverBusy = true;
			return true;
		}
	}

	public synchronized void freeServer() {
		serverBusy = false;
	}

	public synchronized boolean isExternal() {
		return external;
	}

	public synchronized void setExternal(boolean externalProcess) {
		external = externalProcess;
	}

	public synchronized Process getProcess() {
		return process;
	}

	public synchronized void setProcess(Process proc) {
		process = proc;
	}

	public synchronized Object getServerObject() {
		return server;
	}

	public synchronized void setServerObject(Object rmiServer) {
		server = rmiServer;
	}
}
