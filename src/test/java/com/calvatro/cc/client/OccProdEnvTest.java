/*
 * Runs with env prod. setUp leaves a snapshot from an earlier run with env dev at the same
 * version, so test a shows that only the env change brings a fresh download. Test b edits the
 * snapshot by hand and waits for a tamper alarm printed to standard output. The alarm URL is
 * served from COMM_NS and points back at the stub server.
 */
package com.calvatro.cc.client;

import com.calvatro.cc.client.spring.OccPropertiesLoaderUtils;
import com.calvatro.cc.client.util.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** env prod: a changed env.ini drops the publish records; a snapshot file changed by hand raises the tamper alarm. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OccProdEnvTest {

    private static OccFixture fixture;

    @BeforeClass
    public static void setUp() throws Exception {
        fixture = new OccFixture("prod-ns", "prod");
        fixture.serve(1, "t/a.properties", "k=served\n");
        // Supplies main_alarm_url from COMM_NS, aimed at the stub's own port so the alarm stays
        // local.
        fixture.serve("COMM_NS", "prod", 1, "chae/chae-core/cross-cloud.properties", "main_alarm_url=http://127.0.0.1:" + fixture.port + "\n");
        // what the client kept from a run with env dev: the same version, so only the env change brings a download
        OccFixture.write(fixture.home, "snapshot/env.last.ini", "namespace=prod-ns\nenv=dev\n");
        File stale = OccFixture.write(fixture.home, "snapshot/t/a.properties", "k=stale\n");
        // The publish record pairs the uri with the served version and the stale file's MD5, so
        // the checksum matches. Without the env change, the stale copy would pass as current.
        OccFixture.write(fixture.home, "snapshot/t.publish.ini", "t/a.properties=1,1|" + MD5Util.getMD5(stale) + "\n");
    }

    @Test
    public void a_changedEnvDropsThePublishRecords() {
        assertEquals("served", OccPropertiesLoaderUtils.getProperties("t", "t/a.properties").getProperty("k"));
    }

    @Test
    public void b_tamperedSnapshotFileRaisesTheAlarm() throws Exception {
        File snapshot = OccFixture.write(fixture.home, "snapshot/t/a.properties", "k=tampered\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for a buffer to catch the alarm and is restored in finally so
        // other tests keep the console.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            OccPropertiesLoaderUtils.getProperties("t", "t/a.properties");
            // The alarm may arrive later than the call returns, so the buffer is polled every 100
            // ms for up to about ten seconds.
            for (int i = 0; i < 100 && !out.toString("UTF-8").contains("aeroTamper"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(stdout);
        }
        String alarm = out.toString("UTF-8");
        assertTrue(alarm, alarm.contains("aeroTamper alarm") && alarm.contains(snapshot.getAbsolutePath()) && alarm.contains("\"envCode\":\"prod\""));
    }
}
