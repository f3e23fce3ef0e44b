package com.fendeza.taurus.autonomy.rmiInterface;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Entfernte Schnittstelle, die jeder verwaltete Server im Namensdienst als
 * "AutonomyInterface" bereitstellt.
 */
public interface AutonomyRmiInterface extends Remote
{
    // Liefert die Prozess-Id des Serverprozesses
    public int serverIdentifyProcess() throws RemoteException;

    // Beendet den Serverprozess
    public void serverShutdown() throws RemoteException;
}
