/*
 * Manages a pool of locally started server processes and hands out their remote server objects.
 * The constructor starts the local logger, validates the configuration, then creates one
 * Connector, one DescriptorManager and a Watcher on its own thread, all sharing that logger and
 * configuration. autonomyGetServer reuses a free descriptor from the manager or takes a new one.
 * It then launches the configured program on that port, reads the process id from its output, has
 * the Connector confirm the id and fetch the proxy, and returns it. autonomyReleaseServer gives
 * the object back to the manager or shuts its server down.
 */
package com.fendeza.taurus.autonomy;

import com.fendeza.taurus.localLogger.LocalLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Autonomy
{
    /**
     * These stay null until the configuration passes validation. When validation fails the
     * constructor throws, so no caller receives an instance with them unset.
     */
    Connector serverConnector = null;
    DescriptorManager manager = null;
    Watcher watcher = null;
    Thread watcherThread = null;
    AutonomyConfiguration configuration = null;
    LocalLogger logger = null;
    String componentName = "Autonomy";
    String sessionId = "00000000-0000-0000-0000-000000000000";
    String className = "Autonomy";
    String sourceName = "Autonomy.java";

    // ----------------
    // Konstruktor
    // ----------------
    private Autonomy()
    {
        // keine Instanz-Erzeugung von außerhalb
    }

    /**
     * The logger is always started. Manager, connector and watcher are created only if the
     * configuration passes checkConfiguration; otherwise IllegalArgumentException is thrown.
     */
    public Autonomy(AutonomyConfiguration config)
    {
        // Logger erzeugen und starten
        logger = new LocalLogger();
        // Only a backslash counts as a trailing separator: "C:\logs" becomes "C:\logs\". A null or
        // empty value takes the fixed default below.
        String logPath = config.loggingBasePath;
        if ((logPath == null) || (logPath.isEmpty()))
        {
            // Standardwert
            logPath = "C:\\ifs\\autonomy\\";
        }
        else if (logPath.lastIndexOf("\\") != logPath.length() - 1)
        {
            logPath += "\\";
        }
        // The logger is initialised next, before validation, so the invalid-configuration error
        // can still be logged. Its target is this base path with the session id appended.
        System.out.println("Basispfad fuer Protokollierung: " + logPath);

        // Protokollierung starten
        logger.Init("Autonomy", sessionId, logPath + sessionId, "");

        // zu verwendende Konfigurationsdaten pruefen
        if ((checkConfiguration(config)) == true)
        {
            // Konfigurationsobjekt merken
            this.configuration = config;

            // Connector zur Serveranfrage erzeugen
            serverConnector = new Connector(logger, config);

            //  Verwaltungsobjekt erzeugen
            manager = new DescriptorManager(logger, config);

            // Watcher als Hintergrund-Animator erzeugen
            watcher = new Watcher(logger, manager, serverConnector, config);

            // Threadobjekt für Watcher erzeugen und starten
            watcherThread = new Thread(watcher);
            // From here the watcher thread runs alongside the callers of the public methods and
            // receives the same logger, manager, connector and configuration.
            watcherThread.start();
        }
        else
        {
            System.out.println("Konfiguration ungueltig");
            logger.Log(componentName, sessionId, "ERROR", "Konfiguration ungueltig", className, sourceName, "Autonomy", "", LocalLogger.WILDCARD);
            // Logging has already started, so a rejected configuration still leaves an initialised
            // logger behind.
            throw new IllegalArgumentException("Konfiguration ungueltig");
        }

    }

    /**
     * Returns false for a null object, a non-positive portBase or portRange, a null path, or a
     * null or empty programName. It also rejects a negative idleProcessLimit and a non-positive
     * maxResponseTime or watcherSleepDuration. An empty path and every other field pass unchecked.
     */
    private boolean checkConfiguration(AutonomyConfiguration config)
    {
        if (config == null)
        {
            return false;
        }

        if ((config.portBase <= 0) || (config.portRange <= 0))
        {
            return false;
        }

        if ((config.path == null) || (config.programName == null) || (config.programName.isEmpty()))
        {
            return false;
        }

        if (config.idleProcessLimit < 0)
        {
            return false;
        }

        if ((config.maxResponseTime <= 0) || (config.watcherSleepDuration <= 0))
        {
            return false;
        }

        return true;
    }

    // ----------------------
    // Öffentliche Methoden
    // ----------------------
    // Bereitstellen von Server-Code
    public Object autonomyGetServer()
    {
        String methodName = "autonomyGetServer";
        System.out.println("Server wurde angefordert");
        logger.Log(componentName, sessionId, "INFO", "Server wurde angefordert", className, sourceName, methodName, "", LocalLogger.WILDCARD);

        // Ist noch ein freier Server vorhanden?
        ServerDescriptor result = manager.getFreeDescriptor();

        if (result != null)
        {
            // Freien Server zurückgeben
            return result.getServerObject();
        }
        else
        {
            // Keine Server mehr frei

            // Neuen Server bereitstellen
            ServerDescriptor desc = null;
            // -2 doubles as the start state, so the first pass starts a server. provideServer also
            // returns -2 when a foreign process answered on the port; the next pass then takes a
            // fresh descriptor. 0 returns the proxy and -1 ends the loop.
            int status = -2;

            do
            {
                // Kein Server vorhanden und Start möglich?
                if (status == -2)
                {
                    // Any exception from getting a descriptor or from starting the server ends the
                    // whole request with null, without further attempts.
                    try
                    {
                        // Beschreiber vom Manager geben lassen
                        desc = manager.getNewDescriptor();
                        System.out.println("Server wird gestartet an Port " + desc.getPort());
                        logger.Log(componentName, sessionId, "INFO", "Server wird gestartet an Port " + desc.getPort(), className, sourceName, methodName, "", LocalLogger.WILDCARD);

                        // Server bereitstellen und Verbindung erstellen
                        status = provideServer(desc);
                        System.out.println("Server gestartet an Port " + desc.getPort());
                        logger.Log(componentName, sessionId, "INFO", "Server gestartet an Port " + desc.getPort(), className, sourceName, methodName, "", LocalLogger.WILDCARD);
                    }
                    catch (Exception e)
                    {
                        // Alles hat nicht geklappt -> Rückgabe null
                        System.out.println("Ausnahme: " + e.getMessage());
                        logger.Log(componentName, sessionId, "ERROR", "Ausnahme: " + e.getMessage(), className, sourceName, methodName, "", LocalLogger.WILDCARD);
                        return null;
                    }
                }

                // Server wurde gestartet und kann verwendet werden
                else if (status == 0)
                {
                    // desc is set here, because status 0 can only come from a pass that assigned
                    // it.
                    return desc.getServerObject();
                }

                // Kein Start möglich
                else
                {
                    // Status -1 means the start, the id check or the proxy lookup failed, and
                    // provideServer has already destroyed the process it launched.
                    System.out.println("Server-Start ist gescheitert");
                    logger.Log(componentName, sessionId, "ERROR", "Server-Start ist gescheitert", className, sourceName, methodName, "", LocalLogger.WILDCARD);
                    break;
                }
            }
            while (true);

            // Kein neuer Server kann gefunden werden
            return null;
        }
    }

    // Freigeben von Serverobjekt
    public void autonomyReleaseServer(Object server)
    {
        String methodName = "autonomyReleaseServer";
        System.out.println("Server wird freigegeben");
        logger.Log(componentName, sessionId, "INFO", "Server wird freigegeben", className, sourceName, methodName, "", LocalLogger.WILDCARD);

        // Den für das Objekt verantwortlichen Beschreiber vom Manager geben lassen
        ServerDescriptor desc = manager.getDescriptor(server);

        // Server unbekannt?
        if (desc == null)
        {
            // Fehler ausgeben
            System.out.println("Fehler, unbekannter Server");
            logger.Log(componentName, sessionId, "ERROR", "Server unbekannt", className, sourceName, methodName, "", LocalLogger.WILDCARD);
        }
        else
        {
            int port = desc.getPort();
            // Server sollte abgebaut werden?
            if (manager.shutdownRequired() == true)
            {
                // Abbauen des Servers
                boolean status = serverConnector.shutdownServer(desc.getPort());

                if (status == true)
                {
                    System.out.println("Server " + port + " wurde beendet");
                    logger.Log(componentName, sessionId, "SUCCESS", "Server an Port " + port + " wurde beendet", className, sourceName, methodName, "", LocalLogger.WILDCARD);
                }

                // The descriptor is dropped even when shutdownServer returned false, so the
                // manager forgets the port either way.
                manager.removeDescriptor(port);
            }
            else
            {
                // Server wird für spätere Verwendung frei gegeben
                desc.freeServer();
                System.out.println("Server " + port + " wurde freigegeben");
                logger.Log(componentName, sessionId, "SUCCESS", "Server an Port " + port + " wurde freigegeben", className, sourceName, methodName, "", LocalLogger.WILDCARD);
            }
        }
    }

    public void printStatistics()
    {
        // Statistik ermitteln
        String stat = manager.getStatistics();

        // Statistik ausgeben
        System.out.println("\nFolgende Server-Instanzen sind bekannt:");
        System.out.println(stat);
    }

    // -----------------------------
    // Hilfsmethoden für Arbeit
    // -----------------------------
    private int provideServer(ServerDescriptor desc)
    {
        // Ergebnis
        // 0: Alles OK
        // -1: Fehler beim Serverstart oder bei der Verbindungsaufnahme
        // -2: Fremder Server am Port

        String methodName = "provideServer";

        // Server starten
        int status = startServer("Server" + desc.getPort(), desc);

        // Verbindung aufbauen, Referenz auf Server besorgen
        if (status == 0)
        {
            // Status 0 from startServer means the process was still running and printed a parsable
            // process id, which is now stored in the descriptor.
            System.out.println("Server gestartet");
            logger.Log(componentName, sessionId, "SUCCESS", "Server gestartet", className, sourceName, methodName, "", LocalLogger.WILDCARD);

            // Zeit warten, Prozess validieren,
            try
            {
                // Verbindung aufbauen und Prozess-Id des Servers
                // besorgen
                status = serverConnector.checkInitialConnection(desc);

                // Serverreferenz in Statusinformation speichern
                if (status == 0)
                {
                    // The proxy is fetched only after the id check returned 0. A -2 from that
                    // check passes unchanged to the caller's loop.
                    status = serverConnector.getServerProxy(desc);
                }

            }
            catch (Exception e)
            {
                System.out.println("Fehler bei Kommunikation");
                logger.Log(componentName, sessionId, "ERROR", "Ausnahme beim Verbinden: " + e.getMessage(), className, sourceName, methodName, "", LocalLogger.WILDCARD);
            }
        }
        else
        {
            System.out.println("Fehler beim Start");
            logger.Log(componentName, sessionId, "ERROR", "Fehler beim Start", className, sourceName, methodName, "", LocalLogger.WILDCARD);
        }

        // Ein gestarteter, aber nicht verwendbarer Prozess wird beendet
        if ((status != 0) && (desc.getProcess() != null))
        {
            // Any nonzero result, including -2 for a foreign server, destroys the process this
            // call launched.
            desc.getProcess().destroy();
        }

        return status;
    }

    /**
     * Returns 0 only when the launched process is still running right after exec and one of its
     * first 20 stdout lines carries a parsable process id. Every other path returns -1.
     */
    private int startServer(String name, ServerDescriptor descriptor)
    {
        // Ergebnis: 0 = Alles OK, -1 = Problem

        String methodName = "startServer";

        // Verzeichnis-Dateitrenner anhängen
        if (this.configuration.path.endsWith(File.separator) == false)
        {
            // The configuration object is modified in place, so this change persists into later
            // calls and is seen by every component holding the same object.
            this.configuration.path += File.separator;
        }

        // Parameter in korrekte Form übertragen
        if (this.configuration.parameters == null)
        {
            this.configuration.parameters = "";
        }
        else
        {
            // Leerstelle zwischen Programmname und erstem Parameter
            this.configuration.parameters = " " + this.configuration.parameters;
        }

        // Kommandozeile komponieren
        String execString = this.configuration.path + this.configuration.programName + this.configuration.parameters + " --Port=" + descriptor.getPort();
        // The configured loggingBasePath is passed as given, not the normalised path from the
        // constructor. For example, path "C:\srv\", programName "app.exe", parameters "-x" and
        // port 25000 give "C:\srv\app.exe -x --Port=25000".
        if (this.configuration.loggingBasePath != null)
        {
            execString += " --LogPath=" + this.configuration.loggingBasePath;
        }

        System.out.println("Kommandozeile: " + execString);
        logger.Log(componentName, sessionId, "INFO", "Kommandozeile: " + execString, className, sourceName, methodName, "", LocalLogger.WILDCARD);

        // Ausführen
        Process pro = null;
        try
        {
            // Runtime.exec(String) splits the command line at whitespace, so path, program name
            // and parameters must not contain spaces inside a single argument.
            pro = Runtime.getRuntime().exec(execString);
            // The process is stored before any check, so provideServer can destroy it when a later
            // step fails.
            descriptor.setProcess(pro);
            InputStream input = pro.getInputStream();
            // stderr is drained in the background at once, while stdout is read below for the id
            // and drained afterwards.
            discardOutput(pro.getErrorStream());

            // Abfragen, ob der Server gestartet wurde
            try
            {
                // Wenn kein Fehler kommt, dann ist der Prozess bereits beendet -> Fehlschlag
                pro.exitValue();
                return -1;
            }
            catch (Exception e)
            {
                // Server wurde gestartet
                System.out.println("Start durchgeführt");
                // Reaching this handler means exitValue threw, which Process does while the child
                // is still running. A child that exits later is detected by the connector's
                // exitValue check before each connection attempt.
                logger.Log(componentName, sessionId, "INFO", "Start durchgeführt", className, sourceName, methodName, "", LocalLogger.WILDCARD);

                // Prozess-Id aus Bildschirmausgabe besorgen
                try
                {

                    // 20 Zeilen lesen
                    InputStreamReader inStreamReader = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(inStreamReader);

                    // If stdout ends before 20 lines, readLine returns null and startsWith throws.
                    // The e2 handler then logs it and the method falls through to -1.
                    for (int i = 0; i < 20; i++)
                    {
                        String line = reader.readLine();

                        // For example, in "$ProcessId:$1234$" the search from index 5 skips the
                        // leading '$' and finds index 11, and the last '$' is at 16, so
                        // substring(12, 16) yields "1234".
                        if ((line.startsWith("$ProcessId:$") == true) && (line.endsWith("$") == true))
                        {
                            // Prozess-Id extrahieren
                            int index1 = line.indexOf("$", 5);
                            int index2 = line.lastIndexOf("$");
                            // A bare "$ProcessId:$" passes the prefix and suffix test but gives 11
                            // for both indexes, so it is skipped.
                            if (index1 < index2)
                            {
                                String id = line.substring(index1 + 1, index2);
                                System.out.println("Prozess-Id gelesen: " + id);
                                logger.Log(componentName, sessionId, "INFO", "Prozess-Id gelesen: " + id, className, sourceName, methodName, "", LocalLogger.WILDCARD);

                                // parseInt throws for anything that is not an int, which also ends
                                // in the e2 handler and -1.
                                descriptor.setProcessId(Integer.parseInt(id));

                                // weitere Ausgabe verwerfen, damit der Server nicht an der vollen Pipe haengt
                                discardOutput(input);

                                // nötige Information gefunden
                                return 0;
                            }
                        }
                    }

                    // Fehlschlag
                    reader.close();
                    // When no id line appears within 20 lines, the stdout reader and stream are
                    // closed and the start counts as failed.
                    inStreamReader.close();
                    input.close();
                    return -1;
                }
                catch (Exception e2)
                {
                    logger.Log(componentName, sessionId, "ERROR", "Ausnahme beim Lesen der Prozess-Id: " + e2.getMessage(), className, sourceName, methodName, "", LocalLogger.WILDCARD);

                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Ausnahme bei Bereitstellung: " + e);
            logger.Log(componentName, sessionId, "ERROR", "Ausnahme bei der Serverbereitstellung: " + e.getMessage(), className, sourceName, methodName, "", LocalLogger.WILDCARD);
        }

        return -1;
    }

    // Liest einen Ausgabestrom des Servers im Hintergrund bis zum Ende und verwirft ihn
    private static void discardOutput(InputStream stream)
    {
        Thread thread = new Thread(() -> {
            try
            {
                stream.transferTo(OutputStream.nullOutputStream());
            }
            catch (Exception e)
            {
            }
        });
        // Daemon status keeps these drain threads from holding the JVM open while a child server
        // is still running. A read error simply ends the thread.
        thread.setDaemon(true);
        thread.start();
    }
}
