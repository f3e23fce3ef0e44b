/*
 * Runs the Autonomy pool against real processes started from the stubs folder or from small shell
 * scripts. Each test builds a configuration with its own port base and creates the pool through
 * pool(), so endEverything can find it even after a failed assertion. Results are checked through
 * handed-out objects, the manager's descriptors, the session log file and printStatistics output.
 * The test reads package-visible fields such as manager, watcherThread and sessionId directly.
 */
package com.fendeza.taurus.autonomy;

import static org.junit.Assert.*;

import com.fendeza.taurus.autonomy.rmiInterface.AutonomyRmiInterface;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AutonomyTest {
    // a refused IIOP connection makes the ORB log a long warning
    private static final Logger CORBA_LOG = Logger.getLogger("javax.enterprise.resource.corba");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every pool a test created, collected so teardown can stop its watcher and find its
     * processes.
     */
    private final List<Autonomy> pools = new ArrayList<>();
    /**
     * Processes to kill after the test: those started by hand, plus those teardown collects from
     * each pool's descriptors.
     */
    private final List<Process> processes = new ArrayList<>();

    @BeforeClass
    public static void quietOrb() {
        CORBA_LOG.setLevel(Level.OFF);
    }

    @After
    public void endEverything() throws Exception {
        // Watchers are interrupted before any process is killed.
        for (Autonomy pool : pools) {
            if (pool.watcherThread != null) {
                pool.watcherThread.interrupt();
            }
            if (pool.manager != null) {
                for (Object desc : pool.manager.descriptors.values()) {
                    Process process = ((ServerDescriptor) desc).getProcess();
                    // A descriptor may hold no process handle; those are skipped.
                    if (process != null) {
                        processes.add(process);
                    }
                }
            }
        }
        for (Process process : processes) {
            // Descendants are killed first because they are only reachable through the parent
            // while it lives; killing just the parent would leave, for example, the piped server
            // of startedServerMayKeepWriting running.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Tests use port bases 10 apart so their pools' port ranges do not overlap: base 25160 with
     * range 4 covers the port 25162 that the foreign-server test uses. An idleProcessLimit of 1 is
     * what makes the second release in releasePastIdleLimitShutsServerDown end a process.
     */
    private AutonomyConfiguration config(int portBase) {
        AutonomyConfiguration config = new AutonomyConfiguration();
        config.path = new File("stubs").getAbsolutePath();
        config.programName = "AutonomyServer";
        config.loggingBasePath = tmp.getRoot() + "/log";
        config.portBase = portBase;
        config.portRange = 4;
        config.idleProcessLimit = 1;
        config.serverObjectName = "AutonomyInterface";
        config.serverObjectType = AutonomyRmiInterface.class;
        config.maxResponseTime = 2;
        config.watcherSleepDuration = 1;
        return config;
    }

    private Autonomy pool(AutonomyConfiguration config) {
        Autonomy pool = new Autonomy(config);
        pools.add(pool);
        return pool;
    }

    /**
     * Swaps System.out for an autoflushing buffer and restores it in finally, so a throwing action
     * cannot leave output redirected.
     */
    private static String output(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private static String statistics(Autonomy pool) {
        return output(pool::printStatistics);
    }

    @Test
    public void getServerStartsProgramAndHandsOutItsObject() throws Exception {
        Autonomy pool = pool(config(25100));
        Object server = pool.autonomyGetServer();

        assertTrue(server instanceof AutonomyRmiInterface);
        ServerDescriptor desc = pool.manager.getDescriptor(server);
        int pid = ((AutonomyRmiInterface) server).serverIdentifyProcess();
        assertEquals(desc.getProcess().pid(), pid);
        assertEquals(pid, desc.getProcessId());
        assertFalse(desc.isExternal());
        assertTrue(pool.watcherThread.isAlive());
        // The path is joined with backslashes, matching the file name the pool's log is read under
        // here.
        String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "log\\" + pool.sessionId + "\\Autonomy.log").toPath()));
        assertTrue(log.contains("LOG INFO: Server gestartet an Port " + desc.getPort()));
    }

    @Test
    public void releasedServerIsReusedBeforeANewStartAndStatisticsFollow() throws Exception {
        Autonomy pool = pool(config(25110));
        Object server = pool.autonomyGetServer();
        int port = pool.manager.getDescriptor(server).getPort();
        int pid = ((AutonomyRmiInterface) server).serverIdentifyProcess();
        // Statistics lines read "Port: P Prozess-Id: PID eigener, ..." followed by the state:
        // "wird verwendet" while handed out, "frei" after release.
        assertTrue(statistics(pool).contains("Port: " + port + " Prozess-Id: " + pid + " eigener, wird verwendet"));

        pool.autonomyReleaseServer(server);
        assertTrue(statistics(pool).contains("Port: " + port + " Prozess-Id: " + pid + " eigener, frei"));

        // The idle server is handed out again rather than a second one being started; the single
        // descriptor confirms no new process.
        assertSame(server, pool.autonomyGetServer());
        assertEquals(1, pool.manager.descriptors.size());
        assertTrue(statistics(pool).contains(" eigener, wird verwendet"));
    }

    @Test
    public void releasePastIdleLimitShutsServerDown() throws Exception {
        Autonomy pool = pool(config(25120));
        Object first = pool.autonomyGetServer();
        Object second = pool.autonomyGetServer();
        Process secondProcess = pool.manager.getDescriptor(second).getProcess();
        // The first server is still busy, so the second request starts a separate process.
        assertNotEquals(((AutonomyRmiInterface) first).serverIdentifyProcess(),
                ((AutonomyRmiInterface) second).serverIdentifyProcess());

        // After the first release one server is idle, which meets the limit of 1; releasing the
        // second goes past it, so it is the second process that ends and its descriptor that is
        // removed.
        pool.autonomyReleaseServer(first);
        pool.autonomyReleaseServer(second);

        assertTrue(secondProcess.waitFor(10, TimeUnit.SECONDS));
        assertNull(pool.manager.getDescriptor(second));
        assertFalse(pool.manager.getDescriptor(first).isBusy());
    }

    @Test
    public void releaseOfUnknownObjectChangesNothing() throws Exception {
        Autonomy pool = pool(config(25130));
        Object server = pool.autonomyGetServer();
        // An object the pool never handed out only yields a "unbekannter Server" message on
        // stdout; the real server stays busy.
        assertTrue(output(() -> pool.autonomyReleaseServer(new Object())).contains("unbekannter Server"));
        assertTrue(pool.manager.getDescriptor(server).isBusy());
    }

    @Test
    public void failedStartGivesNull() {
        AutonomyConfiguration config = config(25140);
        // The temporary root holds no AutonomyServer program, so the start cannot succeed.
        config.path = tmp.getRoot().getAbsolutePath();
        assertNull(pool(config).autonomyGetServer());
    }

    /**
     * Writes an executable /bin/sh script named AutonomyServer into a new folder and returns that
     * folder for config.path.
     */
    private String program(String script) throws Exception {
        File folder = tmp.newFolder();
        File program = new File(folder, "AutonomyServer");
        Files.write(program.toPath(), ("#!/bin/sh\n" + script + "\n").getBytes());
        program.setExecutable(true);
        return folder.getPath();
    }

    @Test
    public void failedStartEndsTheStartedProcess() throws Exception {
        // Neither script yields a usable server: the first prints twenty lines without a pid line,
        // the second prints the literal text $1 where a pid belongs, since single quotes stop
        // expansion. Both then sleep 60, so ending within 10 seconds shows the pool killed them.
        String[] scripts = {"seq 20; exec sleep 60", "echo '$ProcessId:$1$'; exec sleep 60"};
        for (int i = 0; i < scripts.length; i++) {
            AutonomyConfiguration config = config(25180 + 10 * i);
            config.path = program(scripts[i]);
            Autonomy pool = pool(config);
            assertNull(pool.autonomyGetServer());
            // After a failed start the descriptor remains and still holds the process.
            Process process = ((ServerDescriptor) pool.manager.descriptors.values().iterator().next()).getProcess();
            assertTrue(scripts[i], process.waitFor(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void startedServerMayKeepWriting() throws Exception {
        File done = new File(tmp.getRoot(), "done");
        AutonomyConfiguration config = config(25170);
        // The script passes the server's pid line on, then writes 200000 more bytes and only then
        // creates the done file. If nothing kept draining the process's output, the pipe would
        // fill, head would block and done would never appear within the 40 × 250 ms wait.
        config.path = program(new File("stubs/AutonomyServer").getAbsolutePath() + " \"$@\""
                + " | { IFS= read -r line; echo \"$line\"; head -c 200000 /dev/zero; touch " + done + "; }");
        assertNotNull(pool(config).autonomyGetServer());
        for (int i = 0; i < 40 && !done.exists(); i++) {
            Thread.sleep(250);
        }
        assertTrue(done.exists());
    }

    @Test
    public void refusedConfigurationStartsNothing() {
        List<AutonomyConfiguration> refused = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // All five start from a valid configuration and each breaks one field; the constructor
            // must throw before anything starts, so sharing a port base is harmless.
            refused.add(config(25150));
        }
        refused.get(0).portRange = 0;
        refused.get(1).programName = "";
        refused.get(2).idleProcessLimit = -1;
        refused.get(3).maxResponseTime = 0;
        refused.get(4).path = null;
        for (AutonomyConfiguration config : refused) {
            assertThrows(IllegalArgumentException.class, () -> pool(config));
        }
    }

    @Test
    public void watcherRegistersForeignServerAndDropsItWhenItEnds() throws Exception {
        Autonomy pool = pool(config(25160));
        // Port 25162 lies in the pool's range 25160 to 25163, but the pool did not start this
        // process, so it must appear as "fremdverwaltet".
        Process foreign = new ProcessBuilder(new File("stubs/AutonomyServer").getAbsolutePath(), "--Port=25162").start();
        processes.add(foreign);
        // Reading the first line waits until the server has bound its object.
        String pidLine = new BufferedReader(new InputStreamReader(foreign.getInputStream())).readLine();
        assertEquals("$ProcessId:$" + foreign.pid() + "$", pidLine);

        String entry = "Port: 25162 Prozess-Id: " + foreign.pid() + " fremdverwaltet";
        assertTrue(waitFor(pool, entry, true));

        foreign.destroyForcibly().waitFor();
        assertTrue(waitFor(pool, entry, false));
    }

    /**
     * Polls the manager's statistics text directly for up to 60 × 250 ms = 15 s until the entry's
     * presence matches.
     */
    private static boolean waitFor(Autonomy pool, String entry, boolean present) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            if (pool.manager.getStatistics().contains(entry) == present) {
                return true;
            }
            Thread.sleep(250);
        }
        return false;
    }
}
