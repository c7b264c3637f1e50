/*
 * STAND-IN, not the real thing: a small working replacement for the OCC configuration server and the
 * alarm service (chae), which can't be had here. It serves what occ-client calls, computed from a data
 * folder and each request:
 *   POST /ody/swift/aero/retrieveVersionNew.do   OccPublishVersionDTO       -> OccPublishVersionResultDTO
 *   POST /ody/swift/aero/getConfigNew.do         OccConfigCriteriaClientDTO -> OccConfigRecordClientDTO
 *   POST /ody/swift/chae/alarm/aeroTamper        RequestDataDTO, printed on stdout
 * Data: <dataDir>/<nsCode>/<envCode>/<N>/<uri> is version N of a file; <dataDir>/COMM_NS/<envCode>/... is
 * the common namespace; <dataDir>/<nsCode>/<envCode>/stub.properties may set secretKey (signature check),
 * encrypt (uris served RSA-encrypted) and var.<name> (secret variables).
 * Run: java -cp <classes and dependencies> stubs/OccServerStub.java <dataDir> <port>
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.calvatro.cc.model.dto.FileAttributesDTO;
import com.calvatro.cc.model.dto.OccConfigCriteriaClientDTO;
import com.calvatro.cc.model.dto.OccConfigRecordClientDTO;
import com.calvatro.cc.model.dto.OccPublishVersionDTO;
import com.calvatro.cc.model.dto.OccPublishVersionResultDTO;
import com.calvatro.cc.model.util.DecodePrkEncrypt;
import com.calvatro.cc.model.util.SecretUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;

public class OccServerStub {

    private static final String COMM_NS = "COMM_NS";
    private static final String RSA_TYPE = "2";

    /** Made at the first start and kept when the stand-in restarts in the same JVM, as a server keeps its keys. */
    private static KeyPair keyPair;

    private final File dataDir;

    private OccServerStub(File dataDir) throws Exception {
        this.dataDir = dataDir;
        synchronized (OccServerStub.class) {
            if(keyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("OccServerStub serving " + new File(args[0]).getAbsolutePath() + " on port " + server.getAddress().getPort());
    }

    /** Starts the stand-in on port (0: a free one); stop it with stop(0). */
    public static HttpServer start(File dataDir, int port) throws Exception {
        OccServerStub stub = new OccServerStub(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ody/swift/aero/retrieveVersionNew.do", exchange -> stub.handle(exchange, true));
        server.createContext("/ody/swift/aero/getConfigNew.do", exchange -> stub.handle(exchange, false));
        server.createContext("/ody/swift/chae/alarm/aeroTamper", exchange -> {
            System.out.println("aeroTamper alarm: " + new String(readAll(exchange), StandardCharsets.UTF_8));
            reply(exchange, 200, "{}");
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange, boolean retrieveVersion) throws IOException {
        try {
            String body = new String(readAll(exchange), StandardCharsets.UTF_8);
            String nsCode = exchange.getRequestHeaders().getFirst("nsCode");
            String envCode = exchange.getRequestHeaders().getFirst("envCode");
            String secretKey = settings(nsCode, envCode).getProperty("secretKey");
            if(secretKey != null && !SecretUtil.hmac256(body, secretKey).equals(exchange.getRequestHeaders().getFirst("signature"))) {
                reply(exchange, 403, "signature mismatch");
                return;
            }
            Object result = retrieveVersion
                    ? retrieveVersion(JSON.parseObject(body, OccPublishVersionDTO.class))
                    : getConfig(JSON.parseObject(body, OccConfigCriteriaClientDTO.class));
            reply(exchange, 200, JSON.toJSONString(result));
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private OccPublishVersionResultDTO retrieveVersion(OccPublishVersionDTO request) throws Exception {
        String ns = request.getNsCode();
        String env = request.getEnvCode();
        Set<String> uris = new LinkedHashSet<>();
        boolean onlyAsked = request.getSearchType() == 1 && request.getDefaultUri() != null && !request.getDefaultUri().isEmpty();
        if(!onlyAsked && request.getModule() != null && !request.getModule().isEmpty()) {
            uris.addAll(poolUris(ns, env, request.getModule()));
            uris.addAll(poolUris(COMM_NS, env, request.getModule()));
        }
        if(request.getDefaultUri() != null) {
            for(FileAttributesDTO asked : request.getDefaultUri()) {
                uris.add(asked.getUri());
            }
        }

        List<FileAttributesDTO> defaultUri = new ArrayList<>();
        for(String uri : uris) {
            String foundNs = newestVersion(ns, env, uri) > 0 ? ns : COMM_NS;
            int version = newestVersion(foundNs, env, uri);
            if(version > 0) {
                defaultUri.add(attributes(request, foundNs, env, uri, version));
            }
        }
        List<FileAttributesDTO> appointUri = new ArrayList<>();
        if(request.getAppointUri() != null) {
            for(FileAttributesDTO asked : request.getAppointUri()) {
                String foundNs = COMM_NS.equals(asked.getNsCode()) ? COMM_NS : ns;
                if(asked.getFileVersion() != null && versionFile(foundNs, env, asked.getFileVersion(), asked.getUri()).isFile()) {
                    appointUri.add(attributes(request, foundNs, env, asked.getUri(), asked.getFileVersion()));
                }
            }
        }

        OccPublishVersionResultDTO result = new OccPublishVersionResultDTO();
        result.setNsCode(ns);
        result.setEnvCode(env);
        result.setModule(request.getModule());
        result.setDefaultUri(defaultUri);
        result.setAppointUri(appointUri);
        return result;
    }

    private FileAttributesDTO attributes(OccPublishVersionDTO request, String ns, String env, String uri, int version) throws IOException {
        FileAttributesDTO dto = new FileAttributesDTO(uri, version, version);
        String module = request.getModule();
        dto.setModule(module == null || module.isEmpty() ? uri.substring(0, uri.indexOf('/')) : module);
        dto.setNsCode(ns);
        if(isEncrypted(ns, env, uri)) {
            dto.setIsEncrypt(1);
            dto.setEncryptType(RSA_TYPE);
            dto.setPrkEncrypt(privateKey());
        } else {
            dto.setIsEncrypt(0);
        }
        return dto;
    }

    private OccConfigRecordClientDTO getConfig(OccConfigCriteriaClientDTO request) throws Exception {
        String env = request.getEnvCode();
        String group = request.getGroupPath();
        String uri = group == null || group.isEmpty() ? request.getFileName() : group + "/" + request.getFileName();
        String ns = request.getIsComm() == 1 || newestVersion(request.getNsCode(), env, uri) == 0 ? COMM_NS : request.getNsCode();
        int version = request.getFileVersion() != null ? request.getFileVersion() : newestVersion(ns, env, uri);

        OccConfigRecordClientDTO record = new OccConfigRecordClientDTO();
        record.setGroupPath(request.getGroupPath());
        record.setFileName(request.getFileName());
        File file = versionFile(ns, env, version, uri);
        if(version > 0 && file.isFile()) {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            record.setFileVersion(version);
            if(isEncrypted(ns, env, uri)) {
                record.setIsEncrypt(1);
                record.setEncryptType(RSA_TYPE);
                record.setPrkEncrypt(privateKey());
                content = encrypt(content);
            } else {
                record.setIsEncrypt(0);
            }
            record.setFileContent(content);
        }

        Properties vars = new Properties();
        Properties settings = settings(request.getNsCode(), env);
        for(String name : settings.stringPropertyNames()) {
            if(name.startsWith("var.")) {
                vars.setProperty(name.substring(4), encrypt(settings.getProperty(name)) + "|" + RSA_TYPE + "|" + DecodePrkEncrypt.getBase64(privateKey()));
            }
        }
        record.setVarProperties(vars);
        return record;
    }

    /** The uris under <pool>/ in any version of the namespace. */
    private Set<String> poolUris(String ns, String env, String pool) {
        Set<String> uris = new LinkedHashSet<>();
        File[] versions = new File(dataDir, ns + File.separator + env).listFiles(File::isDirectory);
        if(versions != null) {
            Arrays.sort(versions);
            for(File version : versions) {
                collect(new File(version, pool), pool, uris);
            }
        }
        return uris;
    }

    private void collect(File dir, String prefix, Set<String> uris) {
        File[] children = dir.listFiles();
        if(children != null) {
            Arrays.sort(children);
            for(File child : children) {
                String uri = prefix + "/" + child.getName();
                if(child.isDirectory()) {
                    collect(child, uri, uris);
                } else {
                    uris.add(uri);
                }
            }
        }
    }

    /** The highest N whose folder holds uri, 0 when none does. */
    private int newestVersion(String ns, String env, String uri) {
        int newest = 0;
        File[] versions = new File(dataDir, ns + File.separator + env).listFiles(File::isDirectory);
        if(versions != null) {
            for(File version : versions) {
                if(version.getName().matches("\\d+") && new File(version, uri).isFile()) {
                    newest = Math.max(newest, Integer.parseInt(version.getName()));
                }
            }
        }
        return newest;
    }

    private File versionFile(String ns, String env, int version, String uri) {
        return new File(dataDir, ns + File.separator + env + File.separator + version + File.separator + uri);
    }

    private Properties settings(String ns, String env) throws IOException {
        Properties settings = new Properties();
        File file = new File(dataDir, ns + File.separator + env + File.separator + "stub.properties");
        if(file.isFile()) {
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                settings.load(reader);
            }
        }
        return settings;
    }

    private boolean isEncrypted(String ns, String env, String uri) throws IOException {
        return Arrays.asList(settings(ns, env).getProperty("encrypt", "").split("\\s*,\\s*")).contains(uri);
    }

    /** The private key as the server holds it: Base64 of its PKCS#8 encoding. */
    private String privateKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
    }

    /** RSA/ECB/PKCS1Padding with the public key, block by block, as Base64. */
    private String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(int offset = 0; offset < plain.length; offset += 245) {
            out.write(cipher.doFinal(plain, offset, Math.min(245, plain.length - offset)));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        return IOUtils.toByteArray(exchange.getRequestBody());
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
