/*
 * Tests LocalLogger against the log files it writes and against a Hessian endpoint served
 * in-process by the JDK HttpServer. The endpoint records every PostMessages batch in calls and
 * answers with an ErrorCode carrying answer. LocalLogger holds static state shared by all
 * instances (threshold, CONFIGFILE, unsentMessages), so setUp saves the first two by reflection
 * and tearDown restores them and clears the unsent queue to keep tests independent. Each test gets
 * a free port, a URL on it and an output folder; only tests that need deliveries to succeed start
 * the server.
 */
package com.fendeza.taurus.localLogger;

import static org.junit.Assert.*;

import IFS.Common.ErrorCode;
import IFS.Common.Logger.LogEntryDO;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalLoggerTest {
    /**
     * Session id used by every test.
     */
    private static final String GUID = "11111111-2222-3333-4444-555555555555";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The central logging server: records every call and answers {@code answer}. */
    private final List<List<LogEntryDO>> calls = new ArrayList<>();
    /**
     * Written by the test thread and read on the server's handler thread; 0 accepts a batch, other
     * values refuse it, as refusedPostsKeepTheLastTenUntilOneIsDelivered shows.
     */
    private volatile int answer = 0;
    private HttpServer server;
    private int port;
    private String url;

    private String out;
    private LocalLogger logger;
    private int savedThreshold;
    private String savedConfigFile;

    @Before
    public void setUp() throws Exception {
        // The fields are static, hence get(null).
        savedThreshold = (Integer) field("threshold").get(null);
        savedConfigFile = (String) field("CONFIGFILE").get(null);
        // Binding port 0 picks a free port, which is released again so the server can bind it
        // later; until then posts to url fail, which
        // failedPostIsKeptAndSentAfterTheNextDeliveredOne relies on.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        url = "http://localhost:" + port + "/zea";
        out = tmp.getRoot() + "/out";
        logger = new LocalLogger();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        field("threshold").set(null, savedThreshold);
        field("CONFIGFILE").set(null, savedConfigFile);
        ((Hashtable) field("unsentMessages").get(null)).clear();
    }

    private static Field field(String name) throws Exception {
        Field field = LocalLogger.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void startServer() throws Exception {
        // Copies the untyped list into typed entries; calls is locked because the handler thread
        // adds while the test thread reads or clears it.
        ZeaIF zea = retMsgs -> {
            List<LogEntryDO> entries = new ArrayList<>();
            for (Object entry : retMsgs) {
                entries.add((LogEntryDO) entry);
            }
            synchronized (calls) {
                calls.add(entries);
            }
            return new ErrorCode(answer);
        };
        HessianSkeleton skeleton = new HessianSkeleton(zea, ZeaIF.class);
        SerializerFactory factory = new SerializerFactory();
        // Lets Hessian write the ErrorCode reply even if that class does not implement
        // Serializable.
        factory.setAllowNonSerializable(true);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path is served. A failed invoke is rethrown, so the client gets no reply and
        // counts the post as failed.
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                skeleton.invoke(exchange.getRequestBody(), body, factory);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, body.size());
            body.writeTo(exchange.getResponseBody());
            exchange.close();
        });
        server.start();
    }

    private String read(String name) throws Exception {
        // The file name is joined with a backslash, the same way the logger names its file.
        return new String(Files.readAllBytes(new File(out + "\\" + name + ".log").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Flattens all recorded batches, in delivery order, into "serial level message" strings.
     */
    private List<String> posted() {
        List<String> messages = new ArrayList<>();
        synchronized (calls) {
            for (List<LogEntryDO> call : calls) {
                for (LogEntryDO entry : call) {
                    messages.add(entry.sequentialID + " " + entry.logLevel + " " + entry.message);
                }
            }
        }
        return messages;
    }

    /**
     * setConfigFile makes the logger read the new file at once, and tearDown restores CONFIGFILE
     * afterwards.
     */
    private File writeConfig(String text) throws Exception {
        File config = tmp.newFile();
        Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
        logger.setConfigFile(config.getPath());
        return config;
    }

    @Test
    public void initWritesHeaderIntoNewFile() throws Exception {
        assertEquals(0, logger.Init("app", GUID, out, url));
        assertTrue(read("app").startsWith("This is IFS Logging System\n\nStart der Programminstanz: "));
    }

    @Test
    public void initWithMalformedUrlGivesMinusTenAndStillOpensTheSession() throws Exception {
        // A malformed URL yields -10, yet the session is opened and file entries still work.
        assertEquals(-10, logger.Init("app", GUID, out, "kein-url"));
        assertEquals(0, logger.Enter("app", GUID, "run", "Main", "Main.java", "", null, 7));
        assertTrue(read("app").contains("ENTER: run()"));
    }

    @Test
    public void initPicksFirstFreeNumberedName() throws Exception {
        // With app.log and app_001.log taken, Init picks the next free three-digit number,
        // app_002.log.
        new File(out).mkdirs();
        new File(out, "app.log").createNewFile();
        new File(out, "app_001.log").createNewFile();
        logger.Init("app", GUID, out, url);
        logger.Enter("app", GUID, "run", "Main", "Main.java", "", null, 7);
        assertTrue(read("app_002").contains("ENTER: run()"));
    }

    @Test
    public void traceEntriesCarrySerialNumbers() throws Exception {
        logger.Init("app", GUID, out, url);
        assertEquals(0, logger.Enter("app", GUID, "run", "Main", "Main.java", "a,b", new Object[] {"x", 5}, 10));
        assertEquals(0, logger.Decision("app", GUID, "run", "Main", "Main.java", "x > 4", 11));
        assertEquals(0, logger.Leave("app", GUID, "run", "Main", "Main.java", "fertig", 12));
        String text = read("app");
        // Each entry starts with the session's serial, here 1, 2 and 3; Enter lists its arguments
        // as type=value, separated by ", " plus CRLF.
        assertTrue(text.contains(" 1\n    ENTER: run()\n    app : " + out + " : "));
        assertTrue(text.contains("    Main.java : 10\n    Main::run(\r\n        java.lang.String=x, \r\n        java.lang.Integer=5)\n"));
        assertTrue(text.contains(" 2\n    DECISION: x > 4\n"));
        assertTrue(text.contains(" 3\n    LEAVE: fertig\n"));
    }

    @Test
    public void unknownSessionGivesMinusOneAndWritesNothing() throws Exception {
        logger.Init("app", GUID, out, url);
        String before = read("app");
        // An unknown session yields -1 from trace, data and central methods alike, and the file
        // stays unchanged.
        assertEquals(-1, logger.Enter("app", "unbekannt", "run", "Main", "Main.java", "", null, 1));
        assertEquals(-1, logger.Read("app", "unbekannt", "INFO", "db", "satz", "run", "scope", "p", null, 1));
        assertEquals(-1, logger.Log("app", "unbekannt", "ERROR", "text", "run", "scope", "p", null, 1));
        assertEquals(before, read("app"));
    }

    @Test
    public void dataEntriesNameTheirPartner() throws Exception {
        logger.Init("app", GUID, out, url);
        assertEquals(0, logger.Read("app", GUID, "INFO", "db", "satz1", "run", "scope", "p", null, 1));
        assertEquals(0, logger.Write("app", GUID, "INFO", "datei", "satz2", "run", "svc", "p", null, 2));
        assertEquals(0, logger.Receive("app", GUID, "INFO", "queue", "satz3", "run", "scope", "p", null, 3));
        assertEquals(0, logger.Send("app", GUID, "WARNING", "kanal", "satz4", "run", "svc", "p", null, 4));
        assertEquals(0, logger.Progress("app", GUID, "INFO", "halb fertig", "run", "scope", "p", "50%", 5));
        String text = read("app");
        // Read and Receive name the partner after "from", Write and Send after "to"; Progress puts
        // its detail on an indented following line.
        assertTrue(text.contains(" 1\n    READ INFO: read from db, data = satz1\n"));
        assertTrue(text.contains(" 2\n    WRITE INFO: write to datei, data = satz2\n"));
        assertTrue(text.contains(" 3\n    RECEIVE INFO: receive from queue, data = satz3\n"));
        assertTrue(text.contains(" 4\n    SEND WARNING: send to kanal, data = satz4\n"));
        assertTrue(text.contains(" 5\n    PROGRESS INFO: halb fertig\r\n        50%\n"));
    }

    @Test
    public void centralEntriesArePostedWithTheirOwnSerial() throws Exception {
        startServer();
        logger.Init("app", GUID, out, url);
        logger.Enter("app", GUID, "run", "Main", "Main.java", "", null, 1);
        assertEquals(0, logger.Log("app", GUID, "ERROR", "kaputt", "run", "scope", "p", null, 2));
        assertEquals(0, logger.CProt("app", GUID, "FATAL", "ganz kaputt", "run", "scope", "p", "details", 3));
        // Posted entries use a separate counter: Enter took file serial 1, so Log is file entry 2
        // but posted as 1. CProt's detail follows its message after a newline.
        assertEquals(List.of("1 ERROR kaputt", "2 FATAL ganz kaputt\ndetails"), posted());
        String text = read("app");
        assertTrue(text.contains(" 2\n    LOG ERROR: kaputt\n"));
        assertTrue(text.contains(" 3\n    CPROT FATAL: ganz kaputt\r\n        details\n"));
    }

    @Test
    public void thresholdLetsThroughLevelsFromItsRankUp() throws Exception {
        startServer();
        logger.Init("app", GUID, out, url);
        String[] levels = {"INFO", "SUCCESS", "WARNING", "ERROR", "FATAL"};
        // Threshold t passes every level of rank t or higher; for example, 2 passes WARNING, ERROR
        // and FATAL.
        for (int threshold = 0; threshold <= 4; threshold++) {
            writeConfig("Threshold=" + threshold + "\n");
            calls.clear();
            for (String level : levels) {
                logger.Log("app", GUID, level, "t" + threshold, "run", "scope", "p", null, 1);
            }
            List<String> expected = new ArrayList<>();
            for (int rank = 0; rank < levels.length; rank++) {
                if (rank >= threshold || rank == 4) {
                    expected.add(levels[rank]);
                }
            }
            List<String> got = new ArrayList<>();
            for (String message : posted()) {
                got.add(message.split(" ")[1]);
            }
            assertEquals("Threshold=" + threshold, expected, got);
        }
    }

    @Test
    public void configIsReadByEveryNewLoggerAndSkipsComments() throws Exception {
        startServer();
        // The line starting with # is ignored and spaces around = are allowed, so the threshold is
        // 1 and INFO is dropped.
        File config = writeConfig("# Threshold=0\nThreshold = 1\n");
        LocalLogger second = new LocalLogger();
        second.Init("app", GUID, out, url);
        second.Log("app", GUID, "INFO", "info", "run", "scope", "p", null, 1);
        second.Log("app", GUID, "SUCCESS", "erfolg", "run", "scope", "p", null, 2);
        assertEquals(List.of("1 SUCCESS erfolg"), posted());

        // A new logger reads the rewritten file. Its entry carries serial 1 again, so the posted
        // counter restarts with Init.
        Files.write(config.toPath(), "Threshold=0\n".getBytes(StandardCharsets.UTF_8));
        LocalLogger third = new LocalLogger();
        third.Init("app", GUID, out, url);
        third.Log("app", GUID, "INFO", "info", "run", "scope", "p", null, 3);
        assertEquals(List.of("1 SUCCESS erfolg", "1 INFO info"), posted());
    }

    @Test
    public void failedPostIsKeptAndSentAfterTheNextDeliveredOne() throws Exception {
        logger.Init("app", GUID, out, url);
        // With nothing listening, Log still returns 0 and keeps the entry; later the next
        // delivered entry goes first and the kept one follows in its own call, giving the order 2,
        // 1, 3.
        assertEquals(0, logger.Log("app", GUID, "ERROR", "ohne Server", "run", "scope", "p", null, 1));
        startServer();
        logger.Log("app", GUID, "ERROR", "mit Server", "run", "scope", "p", null, 2);
        logger.Log("app", GUID, "ERROR", "danach", "run", "scope", "p", null, 3);
        assertEquals(List.of("2 ERROR mit Server", "1 ERROR ohne Server", "3 ERROR danach"), posted());
    }

    @Test
    public void refusedPostsKeepTheLastTenUntilOneIsDelivered() throws Exception {
        startServer();
        logger.Init("app", GUID, out, url);
        // All twelve posts are refused, and only the last ten, 3 through 12, are kept. The
        // accepted entry is sent alone, then the kept ten in one batch, oldest first. After that
        // the queue is empty, so entry 14 goes alone.
        answer = 1;
        for (int i = 1; i <= 12; i++) {
            logger.Log("app", GUID, "ERROR", "abgelehnt " + i, "run", "scope", "p", null, i);
        }
        answer = 0;
        calls.clear();
        logger.Log("app", GUID, "ERROR", "angenommen", "run", "scope", "p", null, 13);
        assertEquals(2, calls.size());
        assertEquals(1, calls.get(0).size());
        assertEquals(10, calls.get(1).size());
        assertEquals("abgelehnt 3", calls.get(1).get(0).message);
        assertEquals("abgelehnt 12", calls.get(1).get(9).message);

        calls.clear();
        logger.Log("app", GUID, "ERROR", "noch einer", "run", "scope", "p", null, 14);
        assertEquals(List.of("14 ERROR noch einer"), posted());
    }

    @Test
    public void shutdownEndsTheSession() throws Exception {
        logger.Init("app", GUID, out, url);
        // After Shutdown the session is unknown, so Enter yields -1; Shutdown with a null session
        // also yields -1.
        assertEquals(0, logger.Shutdown(GUID));
        assertEquals(-1, logger.Enter("app", GUID, "run", "Main", "Main.java", "", null, 1));
        assertEquals(-1, logger.Shutdown(null));
    }
}
