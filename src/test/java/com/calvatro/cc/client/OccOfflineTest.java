/*
 * Follows one encrypted pool through online, rollback, offline and refused-key phases, which the
 * name order of the methods keeps in sequence. setUp gives the client a secret key in env.ini. It
 * also writes the server-side stub.properties with the same key, marks enc/secret.properties as
 * encrypted and defines the variable pwd. Every phase checks that the encrypted file and the
 * ${pwd} reference still resolve to their plain values.
 */
package com.calvatro.cc.client;

import com.calvatro.cc.client.exception.OccClientConfigException;
import com.calvatro.cc.client.spring.OccPropertiesLoaderUtils;

import java.io.File;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Encrypted files and secret variables, online and offline; the server down or refusing the client's key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the steps follow one another: online, rollback, offline, refused
public class OccOfflineTest {

    private static OccFixture fixture;

    @BeforeClass
    public static void setUp() throws Exception {
        fixture = new OccFixture("off-ns", "dev");
        // Appends secretKey to the env.ini the fixture wrote, keeping its address, namespace and
        // env lines.
        OccFixture.write(fixture.home, "env.ini", OccFixture.read(new File(fixture.home, "env.ini")) + "secretKey=right\n");
        OccFixture.write(fixture.data, "off-ns/dev/stub.properties", "secretKey=right\nencrypt=enc/secret.properties\nvar.pwd=topsecret\n");
        fixture.serve(1, "enc/secret.properties", "enc=secret\n");
        fixture.serve(1, "enc/var.properties", "v=${pwd}\n");
    }

    private static Properties load(String pool) {
        return OccFixture.merge(OccPropertiesLoaderUtils.getProperties(pool));
    }

    private static void assertDecrypted(Properties properties) {
        assertEquals("secret", properties.getProperty("enc"));
        assertEquals("topsecret", properties.getProperty("v"));
    }

    @Test
    public void a_encryptedFileAndSecretVariableAreDecrypted() throws Exception {
        assertDecrypted(load("enc"));
        // The snapshot copy on disk must differ from the plain text, so files are stored encrypted
        // and decrypted when loaded.
        assertNotEquals("enc=secret\n", OccFixture.read(new File(fixture.home, "snapshot/enc/secret.properties")));
        assertDecrypted(load("enc")); // nothing changed: from snapshot/ with the server's key
    }

    @Test
    public void b_rollbackFromTheBackupKeepsDecrypting() throws Exception {
        // Copies the client's backup from rollback/ into the home as enc.rollback.ini, which the
        // next load treats as a rollback.
        OccFixture.write(fixture.home, "enc.rollback.ini", OccFixture.read(new File(fixture.home, "rollback/enc.rollback.ini")));
        assertDecrypted(load("enc"));
    }

    @Test
    public void c_serverDownRunsOfflineUntilCleanOfflineMode() throws Exception {
        fixture.stopServer();
        assertDecrypted(load("enc")); // from snapshot/, the key read back from enc.publish.ini
        // pool "elsewhere" loads nothing, so getClientFiles falls back: a snapshot/ copy is decrypted, a local/ copy is taken as it is
        assertEquals("secret", OccPropertiesLoaderUtils.getProperties("elsewhere", "enc/secret.properties").getProperty("enc"));
        File local = OccFixture.write(fixture.home, "local/enc/secret.properties", "enc=local\n");
        assertEquals("local", OccPropertiesLoaderUtils.getProperties("elsewhere", "enc/secret.properties").getProperty("enc"));
        assertTrue(local.delete());
        // an encrypted file that can't be read is an error, not an empty file
        File snapshot = new File(fixture.home, "snapshot/enc/secret.properties");
        File moved = new File(fixture.home, "secret.moved");
        assertTrue(snapshot.renameTo(moved));
        try {
            // With the snapshot moved away, the load must throw rather than return an empty
            // result. The catch puts the file back for the steps that follow.
            OccPropertiesLoaderUtils.getFiles("enc");
            fail("an encrypted file that can't be read came back");
        } catch (OccClientConfigException e) {
            assertTrue(moved.renameTo(snapshot));
        }

        fixture.startServer();
        fixture.serve(2, "enc/var.properties", "v=changed\n");
        // After the server restarts, the client stays offline: version 2 is not seen and v is
        // still topsecret until cleanOfflineMode is called.
        assertEquals("topsecret", load("enc").getProperty("v"));
        OccPropertiesLoaderUtils.cleanOfflineMode();
        assertEquals("changed", load("enc").getProperty("v"));
    }

    @Test
    public void d_wrongSecretKeyIsRefusedAndTheClientRunsOffline() throws Exception {
        // The server's key changes to one the client does not hold, and version 3 is served. The
        // load keeps returning version 2's value.
        OccFixture.write(fixture.data, "off-ns/dev/stub.properties", "secretKey=other\nencrypt=enc/secret.properties\n");
        fixture.serve(3, "enc/var.properties", "v=refused\n");
        assertEquals("changed", load("enc").getProperty("v"));
    }

    @Test
    public void e_withoutSnapshotOfflineFallsBackToTheFolder() throws Exception {
        fixture.stopServer();
        // With the server stopped and offline mode cleared, pool plain, which was never
        // downloaded, is read from the home folder plain/.
        OccPropertiesLoaderUtils.cleanOfflineMode();
        OccFixture.write(fixture.home, "plain/a.properties", "plain=folder\n");
        assertEquals("folder", load("plain").getProperty("plain"));
    }
}
