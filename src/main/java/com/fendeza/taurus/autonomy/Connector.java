/*
 * Talks to the locally started server processes over IIOP, finding each through a COS naming
 * context at localhost on that server's port. Every operation builds a fresh InitialContext and
 * closes it in a finally block, so no connection state is kept between calls.
 * checkInitialConnection polls with growing delays until the remote side reports a process id,
 * then compares it with the id the descriptor expects. getServerProxy stores the configured server
 * object in the descriptor, and shutdownServer asks a server to stop.
 */
package com.fendeza.taurus.autonomy;

import com.fendeza.taurus.autonomy.rmiInterface.AutonomyRmiInterface;
import com.fendeza.taurus.localLogger.LocalLogger;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class Connector
{

    /**
     * This is the first wait, in milliseconds, before a connection attempt, derived from the
     * configuration in the constructor.
     */
    int minResponseTime = 0;
    AutonomyConfiguration config = null;
    LocalLogger logger = null;
    String componentName = "Autonomy";
    String sessionId = "00000000-0000-0000-0000-000000000000";
    String className = "Connector";
    String sourceName = "Connector.java";

    // IIOP-Stubs zur Laufzeit erzeugen (ohne rmic); muss vor der ersten CORBA-Nutzung gesetzt sein
    static
    {
        System.setProperty("com.sun.CORBA.ORBUseDynamicStub", "true");
    }

    // Konstruktor
    public Connector(LocalLogger logger, AutonomyConfiguration config)
    {
        this.logger = logger;
        // For example, the default maxResponseTime of 10 gives 620.
        minResponseTime = config.maxResponseTime * 62;
        this.config = config;
    }

    // ---------------
    // Objektmethoden
    // ---------------
    public int checkInitialConnection(ServerDescriptor desc)
    {
        // Ergebnis:
        // 0: Alles OK
        //-1: Server geht nicht mehr
        //-2: Fremder Server

        String methodName = "checkInitialConnection";
        logger.Log(componentName, sessionId, "INFO", "Initiale Verbindungsaufnahme gestartet", className, sourceName, methodName, "", LocalLogger.WILDCARD);

        // Maximale Verbindungsanzahl
        final int max = 5;
    	// The delay doubles after each attempt that gets no id. Starting from 620, the sleeps are
    	// 620, 1240, 2480, 4960 and 9920 ms, at most 19220 ms over five attempts.
    	int delay = this.minResponseTime;
    	// This stays -1 when the process has ended, the wait is interrupted, or all five attempts
    	// get no id.
    	int status = -1;

    	// Process-Handle holen
    	Process process = desc.getProcess();

    	// Auf Prozess-Id warten
    	System.out.println("Prozess-Id erwartet: " + desc.getProcessId());
    	logger.Log(componentName, sessionId, "INFO", "Prozess-Id erwartet: " + desc.getProcessId(), className, sourceName, methodName, "", LocalLogger.WILDCARD);

       	for(int i = 0; i < max; i++)
       	{
       		logger.Log(componentName, sessionId, "INFO", "Verbindungsversuch: " + i, className, sourceName, methodName, "", LocalLogger.WILDCARD);

       		// Warten
			try
			{
				Thread.sleep(delay);
			}
			catch(Exception e)
			{
				// Unterbrechung weitergeben und Warten abbrechen
				Thread.currentThread().interrupt();
				break;
			}
			
        	try
        	{
        		// exitValue returns normally only for a terminated process, which ends the loop
        		// with -1. While the process runs it throws, and the empty handler lets the
        		// attempt continue.
        		process.exitValue();
        		
        		// Prozess wurde beendet, Wait-Schleife verlassen
        		break;
        	}
        	catch(Exception e)
        	{
        	}

            // Verbindung aufbauen
            // Prozess-Id besorgen und Verbindung als gelungen annehmen
            int pid = checkConnection(desc.getPort(), true);

            // checkConnection gives 0 both on failure and when no id was reported, so 0 here means
            // retry.
            logger.Log(componentName, sessionId, "INFO", "Prozess-Id geliefert: " + pid, className, sourceName, methodName, "", LocalLogger.WILDCARD);

            // Prozess hat noch keine Id bekommen
            if(pid == 0)
            {
            	delay *= 2;
            	continue;
            }

            // Prüfen, ob Prozess-Id die erwartete Zahl ist
            if(pid == desc.getProcessId())
            {
                // keine Fehlermeldung
                status = 0;
            }
            else
            {
                // nicht erwartete Prozess-Id
                desc.setProcessId(pid);
            	// A different id means another process answers on the port. The descriptor takes
            	// that id and is flagged external. The -2 makes provideServer destroy its own
            	// process and the caller's loop try a new descriptor.
            	desc.setExternal(true);
            	status = -2;
            }
            break;
        }

    	return status;
    }

    /**
     * Returns the id reported by serverIdentifyProcess, or 0 when any step fails, so a failure
     * cannot be told apart from a reported 0. write only switches the console and log output.
     * Being synchronized, this method never overlaps with getServerProxy on the same Connector.
     */
    public synchronized int checkConnection(int port, boolean write)
    {
        String methodName = "checkConnection";

        // Verbindung aufbauen
        if(write == true)
        {
            System.out.println("Verbindung mit Port " + port + " wird hergestellt");
            logger.Log(componentName, sessionId, "INFO", "Verbindung mit Port " + port + " wird hergestellt", className, sourceName, methodName, "", LocalLogger.WILDCARD);
        }

        int pid = 0;
        Hashtable env = new Hashtable();
        // These two settings select the JNDI COS naming provider on the given local port. The
        // lookup below expects the remote interface to be bound as "AutonomyInterface".
        env.put(Context.PROVIDER_URL, "iiop://localhost:" + port);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.cosnaming.CNCtxFactory");

        Context ctx = null;
        try
        {
            // Context to JNDI
            ctx = new InitialContext(env);

            // Serverreferenz besorgen
            AutonomyRmiInterface ari = (AutonomyRmiInterface)PortableRemoteObject.narrow(ctx.lookup("AutonomyInterface"), AutonomyRmiInterface.class);

            // Prozess anfordern
            pid = ari.serverIdentifyProcess();

            // Ausgabe, wenn gewünscht
            if(write == true)
            {
                System.out.println("Prozess-Id geliefert: " + pid);
            }

            // Referenz besorgt
            return pid;
        }
        catch (Exception e)
        {
            // Ausgabe, wenn gewünscht
            if(write == true)
            {
                System.out.println("Ausnahme bei der Verbindung aufgetreten: " + e.getMessage());
                logger.Log(componentName, sessionId, "WARNING", "Ausnahme bei der Verbindung aufgetreten: " + e.getMessage(), className, sourceName, methodName, "", LocalLogger.WILDCARD);
            }
        }
        finally
        {
            // This also runs after the return in the try block, so the context is closed on every
            // path.
            closeContext(ctx);
        }

        // Fehlschlag
        return 0;
    }

    /**
     * Looks up the configured serverObjectName, narrows it to serverObjectType and stores it in
     * the descriptor. Returns 0 on success and -1 on any exception, in which case the descriptor's
     * object is left as it was.
     */
    public synchronized int getServerProxy(ServerDescriptor desc)
    {
        String methodName = "getServerProxy";
        int port = desc.getPort();

        // Verbindung aufbauen
        System.out.println("Serverobjekt an Port " + port + " wird geholt");
        logger.Log(componentName, sessionId, "INFO", "Serverobjekt an Port " + port + " wird geholt", className, sourceName, methodName, "", LocalLogger.WILDCARD);

        Hashtable env = new Hashtable();
        env.put(Context.PROVIDER_URL, "iiop://localhost:" + port);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.cosnaming.CNCtxFactory");

        Context ctx = null;
        try
        {
            // Context to JNDI
            ctx = new InitialContext(env);

            // Serverreferenz besorgen und ablegen
            desc.setServerObject(PortableRemoteObject.narrow(ctx.lookup(config.serverObjectName), config.serverObjectType));

            // Referenz besorgt
            return 0;
        }
        catch (Exception e)
        {
            System.out.println("Ausnahme beim Holen des Proxys aufgetreten: " + e.getMessage());
            logger.Log(componentName, sessionId, "WARNING", "Ausnahme bei der Serverproxy-Abfrage aufgetreten: " + e.getMessage(), className, sourceName, methodName, "", LocalLogger.WILDCARD);
        }
        finally
        {
            closeContext(ctx);
        }

        // Fehlschlag
        return -1;
    }

    /**
     * Returns true once the remote serverShutdown call has returned without an exception. Returns
     * false when connecting, the lookup or the call fails. Unlike the two methods above, it is not
     * synchronized.
     */
    public boolean shutdownServer(int port)
    {
        String methodName = "shutdownServer";

        // Verbindung aufbauen
        System.out.println("Server an Port " + port + " wird beendet");
        logger.Log(componentName, sessionId, "INFO", "Server an Port " + port + " wird beendet", className, sourceName, methodName, "", LocalLogger.WILDCARD);

        Hashtable env = new Hashtable();
        env.put(Context.PROVIDER_URL, "iiop://localhost:" + port);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.cosnaming.CNCtxFactory");

        Context ctx = null;
        try
        {
            // Context to JNDI
            ctx = new InitialContext(env);

            // Serverreferenz besorgen
            AutonomyRmiInterface ari = (AutonomyRmiInterface)PortableRemoteObject.narrow(ctx.lookup("AutonomyInterface"), AutonomyRmiInterface.class);

            // Server beenden lassen
            System.out.println("Server wird beendet");
            ari.serverShutdown();

            // Referenz besorgt
            return true;
        }
        catch (Exception e)
        {
            System.out.println("Ausnahme bei der Verbindung aufgetreten: " + e.getMessage());                
            logger.Log(componentName, sessionId, "WARNING", "Ausnahme bei der Verbindung aufgetreten: " + e.getMessage(), className, sourceName, methodName, "", LocalLogger.WILDCARD);
        }
        finally
        {
            closeContext(ctx);
        }

        // Fehlschlag
        return false;
    }

    // Namenskontext schliessen, Fehler dabei sind ohne Bedeutung
    private static void closeContext(Context ctx)
    {
        try
        {
            if (ctx != null)
            {
                ctx.close();
            }
        }
        catch (Exception e)
        {
        }
    }
}
