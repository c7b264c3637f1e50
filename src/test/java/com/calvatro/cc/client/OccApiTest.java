/*
 * Exercises the static OccPropertiesLoaderUtils API end to end against the stub HTTP server that
 * OccFixture starts in setUp. All tests share one fixture and one configuration home, so the
 * server's version folders and the home's snapshot/, local/, temp/ and rollback/ folders build up
 * across methods. The later tests use pool names of their own so they stay apart. The tests cover
 * whole-pool and per-file loads, YAML and JSON binding, loads by uri, another namespace with its
 * key, local overrides, version pins and rollback files.
 */
package com.calvatro.cc.client;

import com.calvatro.cc.client.exception.OccClientConfigException;
import com.calvatro.cc.client.spring.OccPropertiesLoaderUtils;
import com.calvatro.cc.client.spring.OccTypeReference;
import com.calvatro.cc.client.util.EncryptUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.calvatro.cc.client.OccFixture.merge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The static API of OccPropertiesLoaderUtils against the stand-in server. */
public class OccApiTest {

    private static OccFixture fixture;

    @BeforeClass
    public static void setUp() throws Exception {
        fixture = new OccFixture("api-ns", "dev");
        fixture.serve(1, "p/a.properties", "k=1\n");
        // Version 2 of p/a.properties is served beside version 1, so any load that does not pin a
        // version is expected to return k=2.
        fixture.serve(2, "p/a.properties", "k=2\n");
        fixture.serve(1, "p/sub/b.properties", "b=B\n");
        fixture.serve(1, "p/c.yml", "name: c\nsize: 3\n");
        // Holds two YAML documents separated by "---" lines, which getYamlFileIterable reads back
        // one at a time.
        fixture.serve(1, "p/d.yml", "--- \nname: d1\n--- \nname: d2\n");
        fixture.serve(1, "p/e.json", "{\"name\":\"e\",\"size\":5}");
    }

    @Test
    public void wholePool() {
        Properties all = merge(OccPropertiesLoaderUtils.getProperties("p"));
        assertEquals("2", all.getProperty("k"));
        assertEquals("B", all.getProperty("b"));
        // Five distinct uris are served under p: a.properties, sub/b.properties, c.yml, d.yml and
        // e.json. The two versions of a.properties count once.
        assertEquals(5, OccPropertiesLoaderUtils.getClientFiles("p").size());
        Set<File> files = OccPropertiesLoaderUtils.getFiles("p");
        assertEquals(5, files.size());
        // Downloaded files land under snapshot/ in the home, keeping the uri's subfolders, and the
        // pool gets a p.publish.ini record beside them.
        assertTrue(files.contains(new File(fixture.home, "snapshot/p/sub/b.properties")));
        assertTrue(new File(fixture.home, "snapshot/p.publish.ini").exists());
    }

    @Test
    public void chosenFiles() throws Exception {
        Set<Properties> chosen = OccPropertiesLoaderUtils.getProperties("p", "p/a.properties", "no-slash.properties");
        assertEquals("a uri without '/' is left out", 1, chosen.size());
        // The one element left is p/a.properties at its newest version, so k is 2.
        assertEquals("2", chosen.iterator().next().getProperty("k"));
        assertEquals(2, OccPropertiesLoaderUtils.getClientFiles("p", "p/a.properties", "p/sub/b.properties").size());
        assertEquals(2, OccPropertiesLoaderUtils.getFiles("p", "p/a.properties", "p/sub/b.properties").size());
        assertEquals("b=B\n", OccFixture.read(OccPropertiesLoaderUtils.getFile("p", "p/sub/b.properties")));
        assertEquals("b.properties", OccPropertiesLoaderUtils.getClientFile("p", "p/sub/b.properties").getFile().getName());
        // The single-uri overload returns one Properties rather than a set.
        assertEquals("B", OccPropertiesLoaderUtils.getProperties("p", "p/sub/b.properties").getProperty("b"));
    }

    @Test
    public void typedFiles() throws Exception {
        assertEquals("c", OccPropertiesLoaderUtils.getYamlFile("p", "p/c.yml", HashMap.class).get("name"));
        Iterator<HashMap> documents = OccPropertiesLoaderUtils.getYamlFileIterable("p", "p/d.yml", HashMap.class).iterator();
        assertEquals("d1", documents.next().get("name"));
        assertEquals("d2", documents.next().get("name"));
        // The expected 5 is boxed to Integer, so this requires the JSON number to come back as an
        // Integer, not a Long.
        assertEquals(5, OccPropertiesLoaderUtils.getJsonFile("p", "p/e.json", HashMap.class).get("size"));
        // The anonymous subclass {} fixes the generic type argument in its class signature. This
        // is how a type such as Map<String, Object> is passed where a Class object cannot carry
        // it.
        Map<String, Object> json = OccPropertiesLoaderUtils.getJsonFile("p", "p/e.json", new OccTypeReference<Map<String, Object>>() {});
        assertEquals("e", json.get("name"));
    }

    @Test
    public void oneFileByUri() throws Exception {
        fixture.serve(1, "u/one.properties", "u=1\n");
        fixture.serve(2, "u/one.properties", "u=2\n");
        // readFile with no version returns the newest copy, version 2. The forms that take 1 fetch
        // that version explicitly.
        assertEquals("u=2\n", OccFixture.read(OccPropertiesLoaderUtils.readFile("u/one.properties")));
        assertEquals("1", OccPropertiesLoaderUtils.getProFileByOcc("u/one.properties", 1).getProperty("u"));
        assertEquals("1", OccPropertiesLoaderUtils.getValueByOcc("u/one.properties", 1, "u"));
        assertEquals("2", OccPropertiesLoaderUtils.getValueByOcc("u/one.properties", "u"));
    }

    @Test
    public void anotherNamespaceWithItsSecretKey() throws Exception {
        // Writes stub.properties under the other-ns/stg data folder with the key that the server
        // side of this test expects. The client passes the same key as the last argument of the
        // getSpecific* calls.
        OccFixture.write(fixture.data, "other-ns/stg/stub.properties", "secretKey=s3cret\n");
        fixture.serve("other-ns", "stg", 1, "q/x.properties", "x=other\n");
        fixture.serve("other-ns", "stg", 1, "q/x.yml", "name: x\n");
        fixture.serve("other-ns", "stg", 1, "q/x.json", "{\"name\":\"x\"}");
        assertEquals("other", OccPropertiesLoaderUtils.getSpecificProperties("other-ns", "stg", "q", "q/x.properties", "s3cret").getProperty("x"));
        assertEquals("x", OccPropertiesLoaderUtils.getSpecificYamlFile("other-ns", "stg", "q", "q/x.yml", "s3cret", HashMap.class).get("name"));
        assertEquals("x", OccPropertiesLoaderUtils.getSpecificJsonFile("other-ns", "stg", "q", "q/x.json", "s3cret", HashMap.class).get("name"));
        // With the wrong key, the call must fail with OccClientConfigException, and no file for
        // the uri may be left under temp/specific/.
        try {
            OccPropertiesLoaderUtils.getSpecificFile("other-ns", "stg", "q", "q/y.properties", "wrong");
            fail("the server took a wrong secretKey");
        } catch (OccClientConfigException e) {
            assertFalse(new File(fixture.home, "temp/specific/q/y.properties").exists());
        }
    }

    @Test
    public void localFileIsUsedInsteadOfDownloading() throws Exception {
        fixture.serve(1, "lo/a.properties", "lo=served\n");
        // A local/ copy with the same uri wins over the served version. Because it is used as it
        // is, nothing is written to snapshot/.
        OccFixture.write(fixture.home, "local/lo/a.properties", "lo=local\n");
        assertEquals("local", OccPropertiesLoaderUtils.getProperties("lo", "lo/a.properties").getProperty("lo"));
        assertFalse(new File(fixture.home, "snapshot/lo/a.properties").exists());
    }

    @Test
    public void pinnedVersionIsDownloadedAndAPinWithOneNumberRefused() throws Exception {
        fixture.serve(1, "pin/a.properties", "k=1\n");
        fixture.serve(2, "pin/a.properties", "k=2\n");
        fixture.serve(1, "px/b.properties", "b=1\n");
        fixture.serve(2, "px/b.properties", "b=2\n");
        // Pins are read from <pool>.version.ini in the home, one uri=n,n line per file. Both the
        // whole pool and the single file return k=1 although version 2 is the newest.
        OccFixture.write(fixture.home, "pin.version.ini", "pin/a.properties=1,1\npx/b.properties=1,1\n");
        assertEquals("1", merge(OccPropertiesLoaderUtils.getProperties("pin")).getProperty("k"));
        assertEquals("1", OccPropertiesLoaderUtils.getProperties("pin", "pin/a.properties").getProperty("k"));
        // a pin without ",c" is asked of this namespace, not of COMM_NS
        assertEquals("1", merge(OccPropertiesLoaderUtils.getProperties("pin", new String[]{"px/b.properties"})).getProperty("b"));

        fixture.serve(1, "bad/a.properties", "k=1\n");
        // A pin with only one number is rejected, and the exception message must quote the
        // offending line.
        OccFixture.write(fixture.home, "bad.version.ini", "bad/a.properties=1\n");
        try {
            OccPropertiesLoaderUtils.getProperties("bad");
            fail("a pin with one number was taken");
        } catch (OccClientConfigException e) {
            assertTrue(e.getMessage().contains("bad/a.properties=1"));
        }
    }

    @Test
    public void rollbackIniAndTheClientsOwnBackupBringBackVersions() throws Exception {
        fixture.serve(1, "rb/a.properties", "k=1\n");
        assertEquals("1", merge(OccPropertiesLoaderUtils.getProperties("rb")).getProperty("k"));
        // After the first load the client keeps its own copy of the rollback record under
        // rollback/. It is saved here to bring version 1 back later.
        String backup = OccFixture.read(new File(fixture.home, "rollback/rb.rollback.ini"));
        fixture.serve(2, "rb/a.properties", "k=2\n");
        assertEquals("2", merge(OccPropertiesLoaderUtils.getProperties("rb")).getProperty("k"));

        // An rb.rollback.ini placed in the home forces version 1 for one load and is then deleted,
        // so the next load returns to version 2.
        File rollback = OccFixture.write(fixture.home, "rb.rollback.ini", "rb/a.properties=1,1\n");
        assertEquals("1", merge(OccPropertiesLoaderUtils.getProperties("rb")).getProperty("k"));
        assertFalse(rollback.exists());
        assertEquals("2", merge(OccPropertiesLoaderUtils.getProperties("rb")).getProperty("k"));

        // Writing the client's own backup back into the home has the same effect, which shows the
        // backup uses the rollback-file format.
        OccFixture.write(fixture.home, "rb.rollback.ini", backup);
        assertEquals("1", merge(OccPropertiesLoaderUtils.getProperties("rb")).getProperty("k"));
    }

    @Test(expected = OccClientConfigException.class)
    public void encryptUtilsMainFindsRsaAndRefusesTheEmptyKey() {
        // main called with no arguments must throw OccClientConfigException.
        EncryptUtils.main(new String[0]);
    }
}
