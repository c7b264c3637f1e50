/*
 * Verifies that Log4j2 is reconfigured from served files and that the slf4j logger follows the new
 * root level. The methods run in name order and share the JVM's logging state. Test a loads the
 * pool holding log4j2.xml (root WARN), test b switches to a chosen file (INFO), and test c watches
 * the snapshot and local copies for changes.
 */
package com.calvatro.cc.client;

import com.calvatro.cc.client.extend.log4j.watchdog.OccFileWatchdog;
import com.calvatro.cc.client.spring.OccPropertiesLoaderUtils;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.assertEquals;

/** A served log4j2.xml reconfigures Log4j2, which the client's own slf4j logging follows; the watchdog reloads it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OccLog4j2Test {

    private static final Logger logger = LoggerFactory.getLogger(OccLog4j2Test.class);

    private static OccFixture fixture;

    @BeforeClass
    public static void setUp() throws Exception {
        fixture = new OccFixture("log-ns", "dev");
        fixture.serve(1, "logs/log4j2.xml", config("WARN"));
        fixture.serve(1, "logs/app.properties", "k=v\n");
        fixture.serve(1, "chosen/log4j2-app.xml", config("INFO"));
    }

    private static String config(String level) {
        return "<Configuration><Appenders><Console name=\"out\"/></Appenders>"
                + "<Loggers><Root level=\"" + level + "\"><AppenderRef ref=\"out\"/></Root></Loggers></Configuration>";
    }

    private static String level() {
        // Returns the lowest level the logger has enabled, which reflects the root level in
        // effect. With a root of ERROR, only the last branch is reached.
        return logger.isDebugEnabled() ? "DEBUG" : logger.isInfoEnabled() ? "INFO" : logger.isWarnEnabled() ? "WARN" : "ERROR";
    }

    @Test
    public void a_servedLog4j2XmlReconfiguresLogging() {
        // Before any load, the level is ERROR, Log4j2's default when it has no configuration file.
        assertEquals("ERROR", level());
        OccPropertiesLoaderUtils.getFiles("logs");
        assertEquals("WARN", level());
    }

    @Test
    public void b_appointLog4j2ConfNamesOneExplicitly() {
        OccPropertiesLoaderUtils.appointLog4j2Conf("chosen/log4j2-app.xml");
        assertEquals("INFO", level());
    }

    @Test
    public void c_watchdogReloadsWhenSnapshotOrLocalChanges() throws Exception {
        File snapshot = new File(fixture.home, "snapshot/logs/log4j2.xml");
        // The level goes back from test b's INFO to WARN, so building the watchdog already loads
        // the watched file.
        OccFileWatchdog watchdog = OccFileWatchdog.getInstance().build("logs/log4j2.xml", snapshot);
        assertEquals("WARN", level());
        watchdog.setDelay(100);
        watchdog.start();

        OccFixture.write(fixture.home, "snapshot/logs/log4j2.xml", config("ERROR"));
        // The modification time is pushed two seconds ahead so the watchdog sees a newer stamp
        // even when the rewrite falls within the file system's time resolution.
        snapshot.setLastModified(System.currentTimeMillis() + 2000);
        awaitLevel("ERROR");
        // Once written, a local/ copy takes over from snapshot/ and moves the level to DEBUG.
        OccFixture.write(fixture.home, "local/logs/log4j2.xml", config("DEBUG"));
        awaitLevel("DEBUG");
    }

    private static void awaitLevel(String expected) throws InterruptedException {
        // Polls every 100 ms for up to 50 rounds, about five seconds, before the final assertion.
        for (int i = 0; i < 50 && !expected.equals(level()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, level());
    }
}
