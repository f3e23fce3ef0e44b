/*
 * Example of the library. A LocalLogger session posts to the central logging server at ZEA_URL (the
 * stand-in stubs/ZeaServer.java), and an Autonomy pool hands out stand-in servers from stubs/.
 * Usage: Example ZEA_URL [LOG_FOLDER]; run from the project root with stubs/ on PATH.
 */
import com.fendeza.taurus.autonomy.Autonomy;
import com.fendeza.taurus.autonomy.AutonomyConfiguration;
import com.fendeza.taurus.autonomy.rmiInterface.AutonomyRmiInterface;
import com.fendeza.taurus.localLogger.LocalLogger;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Example {
    // a refused IIOP connection during the watcher's port scan makes the ORB log a long warning
    private static final Logger CORBA_LOG = Logger.getLogger("javax.enterprise.resource.corba");

    public static void main(String[] args) throws Exception {
        CORBA_LOG.setLevel(Level.OFF);
        String folder = args.length > 1 ? args[1] : Files.createTempDirectory("autonomy-example").toString();

        LocalLogger logger = new LocalLogger();
        String session = UUID.randomUUID().toString();
        logger.Init("Example", session, folder, args[0]);
        logger.Enter("Example", session, "main", "Example", "Example.java", "", args, 25);
        logger.Progress("Example", session, "INFO", "Logger bereit", "Example", "Example.java", "main", null, 26);
        logger.Log("Example", session, "ERROR", "Beispielfehler fuer das Central Logging", "Example", "Example.java", "main", null, 27);
        logger.Leave("Example", session, "main", "Example", "Example.java", "fertig", 28);
        logger.Shutdown(session);
        System.out.println("Logdatei: " + folder + "\\Example.log");

        AutonomyConfiguration config = new AutonomyConfiguration();
        config.path = new File("stubs").getAbsolutePath();
        config.programName = "AutonomyServer";
        config.loggingBasePath = folder;
        config.idleProcessLimit = 1;
        config.serverObjectName = "AutonomyInterface";
        config.serverObjectType = AutonomyRmiInterface.class;
        config.watcherSleepDuration = 2;
        Autonomy pool = new Autonomy(config);

        AutonomyRmiInterface first = (AutonomyRmiInterface) pool.autonomyGetServer();
        AutonomyRmiInterface second = (AutonomyRmiInterface) pool.autonomyGetServer();
        System.out.println("Prozess-Ids der Server: " + first.serverIdentifyProcess() + ", " + second.serverIdentifyProcess());
        pool.printStatistics();
        pool.autonomyReleaseServer(first);
        pool.autonomyReleaseServer(second);
        pool.printStatistics();
        Object again = pool.autonomyGetServer();
        pool.printStatistics();
        pool.autonomyReleaseServer(again);
        pool.printStatistics();
        // the watcher thread is no daemon
        System.exit(0);
    }
}
