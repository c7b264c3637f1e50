package com.calvatro.cc.client;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

import stubs.OccServerStub;

/**
 * One configuration home (global.config.path) and the stand-in server on a data folder, for a test JVM.
 * Must be made before any client class loads: global.config.path is read once.
 */
public class OccFixture {

    public final File home;
    public final File data;
    public final String namespace;
    public final String env;
    public int port;
    private HttpServer server;

    public OccFixture(String namespace, String env) throws Exception {
        // A new temp root for each fixture, so test classes never share a home or data folder.
        File root = Files.createTempDirectory("occ-test").toFile();
        this.home = new File(root, "home");
        this.data = new File(root, "data");
        this.namespace = namespace;
        this.env = env;
        home.mkdirs();
        // This must be set before any client class loads, since the client reads it only once.
        System.setProperty("global.config.path", home.getPath());
        // The server starts before env.ini is written, so the port it bound can go into the
        // address.
        startServer();
        write(home, "env.ini", "address=http://127.0.0.1:" + port + "\nnamespace=" + namespace + "\nenv=" + env + "\n");
    }

    /** Starts the stand-in, on the port it had before if it ran already. */
    public void startServer() throws Exception {
        // port is 0 until the first start. A restart passes the earlier port, so the address in
        // env.ini stays valid.
        server = OccServerStub.start(data, port);
        port = server.getAddress().getPort();
    }

    public void stopServer() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Version n of uri in this namespace and env on the server. */
    public void serve(int version, String uri, String content) throws Exception {
        serve(namespace, env, version, uri, content);
    }

    public void serve(String ns, String envCode, int version, String uri, String content) throws Exception {
        // Layout is data/ns/env/version/uri. For example, serve(2, "p/a.properties", ...) writes
        // data/api-ns/dev/2/p/a.properties.
        write(data, ns + "/" + envCode + "/" + version + "/" + uri, content);
    }

    public static File write(File base, String path, String content) throws Exception {
        File file = new File(base, path);
        // Missing folders are created, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The Properties of a load, as one. */
    public static Properties merge(Set<Properties> sets) {
        Properties all = new Properties();
        for (Properties properties : sets) {
            // On a repeated key the set that comes later in iteration order wins.
            all.putAll(properties);
        }
        return all;
    }

    /** A Spring context of these beans, the occ namespace declared. */
    public static GenericXmlApplicationContext context(String beans) {
        String xml = "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:occ=\"http://www.calvatro.com/schema/occ\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\""
                + "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
                + " http://www.calvatro.com/schema/occ http://www.calvatro.com/schema/occ/occ.xsd\">" + beans + "</beans>";
        // The caller owns the context and must close it.
        return new GenericXmlApplicationContext(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** A String bean named value, its value a placeholder expression. */
    public static String value(String value) {
        // value goes into the XML attribute unescaped, so it must hold no '"', '<' or '&'.
        return "<bean id=\"value\" class=\"java.lang.String\"><constructor-arg value=\"" + value + "\"/></bean>";
    }
}
