package com.fendeza.taurus.autonomy;

public class AutonomyConfiguration
{
    // Genauer Pfad zum auszuführenden Server
    public String path = null;

    // Programmname des Servers
    public String programName = null;

    // Parameter, die für den Aufruf benötigt werden
    public String parameters = null;

    // Basispfad für Protokollierungsdateien
    public String loggingBasePath = null;

    // Arbeitsverzeichnis
    public String workingPath = null;

    // Optionale Umgebungsvariablen
    public String environment = null;

    // Primäre Portnummer
    public int portBase = 25000;

    // Anzahl zu berücksichtigender Ports, muss
    // im Rahmen des verfügbaren bleiben.
    public int portRange = 32;

    // Anzahl aufkommender Prozesse in Bereitschaft
    public int idleProcessLimit = 1;

    // Identifizierungsname des Objekts im Namensdienst
    public String namingService = null;
    /**
     * Connector.getServerProxy uses these two fields as the JNDI lookup name and as the type for
     * narrowing.
     */
    public String serverObjectName = null;

    // Typangabe des Schnittstellenobjekts
    public Class serverObjectType = null;

    // Dauer, die ohne antworten geduldet wird
    public int maxResponseTime = 10;

    // Warte-Zeiten des Watchers zwischen prüfen des Watchers
    public int watcherSleepDuration = 30;
}
