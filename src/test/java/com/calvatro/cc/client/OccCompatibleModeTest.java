/*
 * Checks two behaviours in a home whose env.ini names the namespace COMM_NS. First, creating the
 * download service is refused. Second, once env.ini is deleted, <occ:configure> reads files
 * directly from the home. Name order makes the refusal run while env.ini still exists.
 */
package com.calvatro.cc.client;

import com.calvatro.cc.client.http.OccDownloadService;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.context.support.GenericXmlApplicationContext;

import static com.calvatro.cc.client.OccFixture.context;
import static com.calvatro.cc.client.OccFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Without env.ini the files come from the configuration home itself; the namespace COMM_NS is refused. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OccCompatibleModeTest {

    private static OccFixture fixture;

    @BeforeClass
    public static void setUp() throws Exception {
        fixture = new OccFixture("COMM_NS", "dev");
        OccFixture.write(fixture.home, "cp/top.properties", "top=yes\n");
        // Each subfolder of pool cp gets a file whose key is the folder's name. Only sub is read,
        // because local, snapshot, temp and rollback are the client's own folders and are skipped
        // when the pool is walked.
        for (String dir : new String[] {"sub", "local", "snapshot", "temp", "rollback"}) {
            OccFixture.write(fixture.home, "cp/" + dir + "/" + dir + ".properties", dir + "=yes\n");
        }
        OccFixture.write(fixture.home, "other/c.properties", "c=listed\n");
    }

    @Test
    public void a_namespaceCommNsIsRefused() {
        try {
            OccDownloadService.getInstance();
            fail("namespace COMM_NS was taken");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("system reserved word"));
        }
    }

    @Test
    public void b_withoutEnvIniFilesComeFromTheHome() {
        assertTrue(new File(fixture.home, "env.ini").delete());
        // The element body lists other/c.properties, which lies outside pool cp, and it is still
        // loaded. Placeholders that nothing resolves stay as literal text instead of failing the
        // context.
        try (GenericXmlApplicationContext context = context("<occ:configure id=\"occ\" pool=\"cp\">other/c.properties</occ:configure>"
                + value("${top}|${sub}|${c}|${local}|${snapshot}|${temp}|${rollback}"))) {
            assertEquals("yes|yes|listed|${local}|${snapshot}|${temp}|${rollback}", context.getBean("value"));
        }
    }
}
