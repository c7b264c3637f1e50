/*
 * Loads configuration files for a pool from a remote download service and turns them into Java
 * objects. Files are fetched through the OccDownloadService singleton. When a named file is not
 * returned, the code looks in a local directory and then a snapshot directory. The file is
 * decrypted through EncryptUtils, and global variables in it are resolved only when they are
 * present. The result is parsed into Properties, YAML objects or JSON objects. A process-wide
 * Properties store is filled through putAll and read by the typed getters, so putAll must run
 * before any of them.
 */
package com.calvatro.cc.client.spring;

import com.alibaba.fastjson.JSON;
import com.calvatro.cc.client.constant.OccClientConstant;
import com.calvatro.cc.client.exception.OccClientConfigException;
import com.calvatro.cc.client.extend.OccLog4j2AutoConfiguration;
import com.calvatro.cc.client.http.OccDownloadService;
import com.calvatro.cc.client.util.EncryptUtils;
import com.calvatro.cc.client.util.OccClientUtil;
import com.calvatro.cc.model.dto.ClientFileDto;
import com.calvatro.cc.model.dto.FileAttributesDTO;
import com.calvatro.swift.comm.closeable.SwiftCloseAble;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.ho.yaml.Yaml;
import org.ho.yaml.YamlStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.calvatro.cc.client.constant.OccClientConstant.GLOBAL_CONFIG_PATH;
import static com.calvatro.cc.client.constant.OccClientConstant.LOCAL_DIR;
import static com.calvatro.cc.client.constant.OccClientConstant.LOCAL_FILE;
import static com.calvatro.cc.client.constant.OccClientConstant.SNAPSHOT_DIR;
import static com.calvatro.cc.client.constant.OccClientConstant.SNAPSHOT_FILE;
import static com.calvatro.cc.client.constant.OccClientConstant.TEMP_DIR;

/**
 * The close(...) helper used to release streams here is inherited from SwiftCloseAble, because no
 * close method is defined in this class.
 */
public class OccPropertiesLoaderUtils extends SwiftCloseAble {

    private static final Logger logger = LoggerFactory.getLogger(OccPropertiesLoaderUtils.class);

    /**
     * Shared across all threads and null until the first putAll call. Volatile so that the
     * instance published inside the double-checked lock is seen fully by readers.
     */
    private static volatile Properties _ALL_PROS;

    /**
     * The first call adopts the passed object itself as the store rather than copying it. Later
     * calls merge into that store, and for a duplicate key the later value replaces the earlier
     * one.
     */
    protected static void putAll(Properties all) {
        if(_ALL_PROS == null) {
            synchronized (OccPropertiesLoaderUtils.class) {
                if(_ALL_PROS == null) {
                    _ALL_PROS = all;
                }
            }
        } else {
            _ALL_PROS.putAll(all);
        }
    }

    /**
     * Returns the live store, not a copy, and returns null when putAll has never run.
     */
    public static Properties getAll() {
        return _ALL_PROS;
    }

    /**
     * These three getters read their values from the download service singleton and keep nothing
     * locally.
     */
    public static String getEnv() {
        return OccDownloadService.getInstance().getEnv();
    }

    public static String getNamespace() {
        return OccDownloadService.getInstance().getNamespace();
    }

    public static String getAddress() {
        return OccDownloadService.getInstance().getAddress();
    }

    /**
     * 获得pool下的全部文件
     */
    public static Set<File> getFiles(String pool) {
        if(logger.isInfoEnabled()) {
            logger.info("[api]Load pool '{}' staring,...", pool);
        }
        // Uses the OR search with no uri filter, so all files of the pool come back. Each file is
        // then moved to a temp copy before it is returned.
        Set<ClientFileDto> clientFileDtos = getClientFiles(pool);
        if(logger.isInfoEnabled()) {
            logger.info("[api]Load pool '{}', files count:{}", pool, clientFileDtos.size());
        }
        // A HashSet is used, so the order the service returned the files in is lost.
        Set<File> sets = new HashSet<>();
        sets = decodeFileMethod(sets, clientFileDtos);
        return sets;
    }

    public static Set<ClientFileDto> getClientFiles(String pool) {
        if(logger.isInfoEnabled()) {
            logger.info("[api]Load pool '{}' staring,...", pool);
        }
        // Unlike the varargs overload, this returns the service result as it is, with no fallback
        // to the local or snapshot directories.
        Set<ClientFileDto> sets = OccDownloadService.getInstance().init(pool, OccClientConstant.SEARCH_TYPE_OR, null, OccClientConstant.CallMode.API);
        if(logger.isInfoEnabled()) {
            logger.info("[api]Load pool '{}', files count:{}", pool, sets.size());
        }
        return sets;
    }

    public static Set<Properties> getProperties(String pool) {
        // A LinkedHashSet keeps file order. Because Properties compares by content, two files with
        // identical entries collapse into a single element.
        Set<Properties> sets = new LinkedHashSet<>();

        Set<ClientFileDto> files = getClientFiles(pool);
        if (files != null && !files.isEmpty()) {
            for (ClientFileDto clientFileDto : files) {
                // Entries whose file is missing on disk are skipped silently instead of producing
                // an empty Properties.
                if(clientFileDto.getFile().exists()) {
                    sets.add(OccClientUtil.convertFile2Properties(clientFileDto));
                }
            }
        }
        return sets;
    }

    /**
     * 获得指定读取的提供文件,包含fileUri
     */
    public static Set<File> getFiles(String pool, String... fileUri) {

        Set<File> sets = new HashSet<>();

        // Resolves to the varargs getClientFiles, so this call picks up the local and snapshot
        // fallback.
        Set<ClientFileDto> clientFiles = getClientFiles(pool, fileUri);
        sets = decodeFileMethod(sets,clientFiles);
        return sets;
    }

    /**
     * Fills the given set and returns that same set. Each DTO is first replaced by the result of
     * getFileMoveToTempFile, and its file is added. A null or empty input leaves the set
     * unchanged.
     */
    private static Set<File> decodeFileMethod(Set<File> sets, Set<ClientFileDto> clientFiles) {
        if (clientFiles != null && clientFiles.size() > 0)
            for (ClientFileDto client : clientFiles) {
                client = EncryptUtils.getFileMoveToTempFile(client);
                sets.add(client.getFile());
            }
        return sets;
    }

    /**
     * 获得指定读取的提供文件,包含fileUri
     */
    public static Set<ClientFileDto> getClientFiles(String pool, String... fileUri) {

        // Stays null when no uris are given, so the service receives no filter. A LinkedHashSet
        // drops repeated uris and keeps the first order.
        Set<String> fileUriSet = null;

        if(fileUri != null && fileUri.length > 0) {
            fileUriSet = new LinkedHashSet<String>(Arrays.asList(fileUri));
        }

        if(logger.isInfoEnabled()) {
            logger.info("[api]Load pool '{}' staring,fileUri={}...", pool, fileUri);
        }
        // The AND search restricts the result to the requested uris.
        Set<ClientFileDto> sets = OccDownloadService.getInstance().init(pool, OccClientConstant.SEARCH_TYPE_AND, fileUriSet, OccClientConstant.CallMode.API);
        // Fallback for each uri: LOCAL_FILE/uri is used as it is, with no encryption info.
        // Otherwise SNAPSHOT_FILE/uri is used, together with variable and publish encryption info.
        // The snapshot DTO is added even when that file does not exist either, so callers must
        // check existence. Example: a request for "poolA/a.properties" with no local copy points
        // to the snapshot path and reads its encryption entry from poolA.publish.ini.
        if (sets == null || sets.isEmpty()) {
            // 未加载到时回退到本地目录,再到快照目录
            sets = new LinkedHashSet<ClientFileDto>();
            for (String uri : fileUri) {
                File file = new File(LOCAL_FILE, uri);
                ClientFileDto clientFileDto = new ClientFileDto();
                if (!file.exists()) {
                    file = new File(SNAPSHOT_FILE, uri);
                    clientFileDto.setFile(file);
                    clientFileDto = getEncryptInfo(pool, uri, clientFileDto);
                } else {
                    clientFileDto.setFile(file);
                }
                sets.add(clientFileDto);
            }
        }else {
            if(logger.isInfoEnabled()) {
                logger.info("[api]Load pool '{}',fileUri={}, files count:{}", pool, fileUri, sets.size());
            }
        }
        return sets;
    }

    /**
     * 转成Properties
     */
    public static Set<Properties> getProperties(String pool, String... fileUri) {
        // Reads every resolved file, including fallback ones, into Properties through
        // OccClientUtil.
        Set<ClientFileDto> files = getClientFiles(pool, fileUri);

        return OccClientUtil.convertFiles2Properties(files);
    }

    /**
     * yml 解析成对象
     * @param clazz 目标对象
     */
    public static <T> YamlStream<T> getYamlFileIterable(String pool,String fileUri, Class<T> clazz) throws FileNotFoundException {
        // Only the first resolved DTO is used. Its content is decrypted to a string, variables are
        // resolved when present, and the result is parsed as a stream of YAML documents of the
        // given type.
        ClientFileDto clientFileDto = getClientFile(pool, fileUri);
        if(clientFileDto != null) {
            String decodeFileContent = EncryptUtils.decodeFileContent(clientFileDto);  //文件解密

            // The variable-decoding pass runs only when at least one global variable key is found,
            // so files without variables skip it.
            List<String> globalVarKeys = OccClientUtil.getGlobalVarKeys(decodeFileContent, false);
            if(globalVarKeys.size() > 0){
                decodeFileContent = EncryptUtils.decodeVarFileContent(clientFileDto, decodeFileContent);
            }
            return Yaml.loadStreamOfType(decodeFileContent,clazz);
        }
        return null;
    }

    /**
     * Same decrypt-then-variables pipeline as the iterable form, but the text is parsed as a
     * single YAML document into the given type.
     */
    public static <T> T getYamlFile(String pool,String fileUri, Class<T> clazz) throws IOException {
        ClientFileDto clientFileDto = getClientFile(pool, fileUri);
        if(clientFileDto != null) {
            String decodeFileContent = EncryptUtils.decodeFileContent(clientFileDto);  //文件解密

            List<String> globalVarKeys = OccClientUtil.getGlobalVarKeys(decodeFileContent, false);
            if(globalVarKeys.size() > 0){
                decodeFileContent = EncryptUtils.decodeVarFileContent(clientFileDto, decodeFileContent);
            }

            return Yaml.loadType(decodeFileContent, clazz);
        }

        return null;
    }

    /**
     * Same pipeline, parsed with fastjson. The type reference carries generic type information
     * that a plain Class cannot.
     */
    public static <T> T getJsonFile(String pool, String fileUri, OccTypeReference<T> typeReference) throws IOException {
        ClientFileDto clientFileDto = getClientFile(pool, fileUri);
        if(clientFileDto != null) {
            String decodeFileContent = EncryptUtils.decodeFileContent(clientFileDto);  //文件解密

            List<String> globalVarKeys = OccClientUtil.getGlobalVarKeys(decodeFileContent, false);
            if(globalVarKeys.size() > 0){
                decodeFileContent = EncryptUtils.decodeVarFileContent(clientFileDto, decodeFileContent);
            }

            return JSON.parseObject(decodeFileContent, typeReference);
        }

        return null;
    }

    /**
     * Same pipeline, parsed by fastjson into a plain class.
     */
    public static <T> T getJsonFile(String pool, String fileUri, Class<T> clazz) throws IOException {
        ClientFileDto clientFileDto = getClientFile(pool, fileUri);
        if(clientFileDto != null) {
            String decodeFileContent = EncryptUtils.decodeFileContent(clientFileDto);  //文件解密

            List<String> globalVarKeys = OccClientUtil.getGlobalVarKeys(decodeFileContent, false);
            if(globalVarKeys.size() > 0){
                decodeFileContent = EncryptUtils.decodeVarFileContent(clientFileDto, decodeFileContent);
            }

            return JSON.parseObject(decodeFileContent, clazz);
        }

        return null;
    }


    /**
     * The buffer is sized from available() and filled by one read call. On IOException it returns
     * null, which the JSON callers then pass to the parser. The stream is always closed in
     * finally.
     */
    private static String readFileToString(File file, String charset){
        FileInputStream in = null;
        try{
            in = new FileInputStream(file);
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            return new String(buffer, charset);
        }catch (IOException e){
            return null;
        }finally {
            close(in);
        }
    }


    /**
     * 只取单个文件
     */
    public static File getFile(String pool, String fileUri) {
        // The resolved file is moved to a temp copy through EncryptUtils, and that copy's File is
        // returned, not the original path.
        ClientFileDto clientFileDto = getClientFile(pool, fileUri);
        if(clientFileDto != null){
            clientFileDto = decodeFileMethod(clientFileDto);
            return clientFileDto.getFile();
        }
        return null;
    }

    public static ClientFileDto getClientFile(String pool, String fileUri){
        // A single uri goes through the varargs lookup, so the fallback applies. The first element
        // in iteration order wins.
        Set<ClientFileDto> fs = getClientFiles(pool, fileUri);
        Iterator<ClientFileDto> its;
        if(fs != null && (its = fs.iterator()).hasNext()) {
            return its.next();
        }
        return null;
    }

    /**
     * 只取单个文件的Properties
     */
    public static Properties getProperties(String pool, String fileUri) {
        // The explicit array is needed. A bare String argument would bind to this same two-String
        // method and recurse forever instead of reaching the varargs overload.
        Set<Properties> ps = getProperties(pool, new String[]{fileUri});
        Iterator<Properties> its;
        if(ps != null && (its = ps.iterator()).hasNext()) {
            return its.next();
        }
        return null;
    }

    /**
     * containsKey, containsValue, contains and getValue all read the shared store directly, so
     * putAll must have been called first. Note that contains(obj) checks values, not keys, as
     * Hashtable.contains does.
     */
    public static boolean containsKey(String key) {
        return _ALL_PROS.containsKey(key);
    }
    public static boolean containsValue(Object value) {
        return _ALL_PROS.containsValue(value);
    }
    public static boolean contains(Object obj) {
        return _ALL_PROS.contains(obj);
    }
    public static Object getValue(String key) {
        return _ALL_PROS.get(key);
    }
    /**
     * Non-String values are turned into text with String.valueOf. A missing key gives null instead
     * of the text "null".
     */
    public static String getStringValue(String key){
        Object value = getValue(key);
        return value == null ? null : String.valueOf(value);
    }
    /**
     * The numeric getters throw NumberFormatException for non-numeric text, and a missing key
     * gives null instead of a default.
     */
    public static Long getLongValue(String key){
        String value = getStringValue(key);
        return value == null ? null : Long.parseLong(value);
    }
    public static Double getDoubleValue(String key){
        String value = getStringValue(key);
        return value == null ? null : Double.parseDouble(value);
    }
    public static Float getFloatValue(String key){
        String value = getStringValue(key);
        return value == null ? null : Float.parseFloat(value);
    }
    public static Integer getIntValue(String key){
        String value = getStringValue(key);
        return value == null ? null : Integer.parseInt(value);
    }
    public static Byte getByteValue(String key){
        String value = getStringValue(key);
        return value == null ? null : Byte.parseByte(value);
    }
    public static Short getShortValue(String key){
        String value = getStringValue(key);
        return value == null ? null : Short.parseShort(value);
    }
    public static Boolean getBooleanValue(String key){
        String value = getStringValue(key);
        // Any text other than a case-insensitive "true" gives false, not an error.
        return value == null ? null : Boolean.parseBoolean(value);
    }
    public static char[] getCharValue(String key){
        String value = getStringValue(key);
        return value == null ? null : value.toCharArray();
    }
    public static byte[] getBytesValue(String key){
        String value = getStringValue(key);
        // Encodes with the platform default charset, so the bytes can differ between machines.
        return value == null ? null : value.getBytes();
    }

    /**
     * Resolution order is: GLOBAL_CONFIG_PATH/LOCAL_DIR, used as it is; then
     * GLOBAL_CONFIG_PATH/SNAPSHOT_DIR, with encryption info and a temp move; then a server
     * download into TEMP_DIR, decoded when the downloaded file exists; and finally a plain
     * GLOBAL_CONFIG_PATH/fileUri path, which may not exist.
     */
    public static ClientFileDto readClientFile(String fileUri) {
        ClientFileDto clientFileDto = new ClientFileDto();
        File file = new File(GLOBAL_CONFIG_PATH + File.separator+ LOCAL_DIR, fileUri);
        if(!file.exists()) {
            file = new File(GLOBAL_CONFIG_PATH + File.separator + SNAPSHOT_DIR, fileUri);
            if (!file.exists()) {
                FileAttributesDTO avd = new FileAttributesDTO(fileUri);
                clientFileDto = OccDownloadService.getInstance().loadFile(avd, TEMP_DIR);
                if (clientFileDto.getFile() != null && clientFileDto.getFile().exists()) {
                    // An empty pool makes getFileEncryptInfo take the pool name from the first
                    // path segment of the uri.
                    clientFileDto = getDecodeFile("", fileUri, clientFileDto);
                } else {
                    file = new File(GLOBAL_CONFIG_PATH, fileUri);
                    clientFileDto.setFile(file);
                }
            } else {
                clientFileDto.setFile(file);
                clientFileDto = getDecodeFile("", fileUri, clientFileDto);
            }
        }else{
            clientFileDto.setFile(file);
        }
        return clientFileDto;
    }

    public static File readFile(String fileUri) {
        return readClientFile(fileUri).getFile();
    }

    private static ClientFileDto getDecodeFile(String pool, String fileUri, ClientFileDto clientFileDto) {

        // Encryption info is attached before the temp move, so the DTO handed to EncryptUtils
        // already carries it.
        clientFileDto = getEncryptInfo(pool,fileUri,clientFileDto);
        clientFileDto = decodeFileMethod(clientFileDto);
        return clientFileDto;
    }

    private static ClientFileDto getEncryptInfo(String pool, String fileUri, ClientFileDto clientFileDto){

        // Both steps set fields on the same DTO and return it. Variable secrets come first, then
        // the file's own encryption entry.
        clientFileDto = getVarEncryptInfo(clientFileDto);

        clientFileDto = getFileEncryptInfo(pool,fileUri,clientFileDto);

        return clientFileDto;
    }

    private static ClientFileDto getVarEncryptInfo(ClientFileDto clientFileDto){
        // The service's cached variable properties are preferred. Only when they are null or empty
        // is variable.secret.ini read from the snapshot directory as UTF-8.
        Properties varProperties = OccDownloadService.getVarProperties();
        if(varProperties == null || varProperties.isEmpty()){
            varProperties = new Properties();
            File varFile = new File(GLOBAL_CONFIG_PATH + File.separator + SNAPSHOT_DIR, "variable.secret.ini");
            // When the ini file is missing, the DTO still receives an empty, non-null Properties.
            // A read failure instead aborts with OccClientConfigException.
            if(varFile.exists()){
                InputStreamReader envPublishFr = null;
                FileInputStream fis = null;
                try {
                    envPublishFr = new InputStreamReader(fis = new FileInputStream(varFile),"UTF-8");
                    varProperties.load(envPublishFr);
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    throw new OccClientConfigException("read varProperties error, cannot find ns-var encryptInfo");
                }finally {
                    close(envPublishFr, fis);
                }
            }
        }
        clientFileDto.setVarProperties(varProperties);
        return clientFileDto;
    }

    private static ClientFileDto getFileEncryptInfo(String pool, String uri, ClientFileDto clientFileDto){

        File poolPublishFile = null;

        // With no pool, the first path segment is taken as the pool. For example,
        // "poolA/db.properties" gives poolA.publish.ini under SNAPSHOT_FILE.
        if (pool == null || "".equals(pool)) {
            String[] uriParts = uri.split("/");
            pool = uriParts[0];
            poolPublishFile = new File(SNAPSHOT_FILE, pool + ".publish.ini");
        } else {
            poolPublishFile = new File(SNAPSHOT_FILE, pool + ".publish.ini");
        }
        if(poolPublishFile.exists()){
            Properties poolPublishPro = readPublishIni(poolPublishFile);
            if(poolPublishPro.containsKey(uri)) {
                String encryptInfo = poolPublishPro.getProperty(uri).trim();
                // The entry value is split on '|', and its third field is split on ','. For
                // example, "a|b|t,k" sets the encrypt type to "t" and the key field to "k". With
                // fewer than three fields, nothing is set.
                String[] encryptSet = encryptInfo.split("\\|");
                if (encryptSet.length > 2) {
                    String[] encrypt = encryptSet[2].split(",");
                    clientFileDto.setEncryptType(encrypt[0]);
                    clientFileDto.setPrkEncrypt(encrypt[1]);
                }
            }
        }else{
            // Without the pool's publish file, every file in the snapshot directory whose name
            // ends in "publish.ini" is scanned. The scan stops at the first one containing the
            // uri, even when that entry has fewer than three fields. The listing order decides
            // which file wins.
            File snapshotFile = new File(GLOBAL_CONFIG_PATH + File.separator + SNAPSHOT_DIR);
            File[] publishFiles = snapshotFile.listFiles();
            if(publishFiles != null && publishFiles.length > 0){
                for(File publishFile : publishFiles){
                    if(publishFile.getName().endsWith("publish.ini")){
                        Properties poolPublishPro = readPublishIni(publishFile);
                        if(poolPublishPro.containsKey(uri)) {
                            String encryptInfo = poolPublishPro.getProperty(uri).trim();
                            String[] encryptSet = encryptInfo.split("\\|");
                            if (encryptSet.length > 2) {
                                String[] encrypt = encryptSet[2].split(",");
                                clientFileDto.setEncryptType(encrypt[0]);
                                clientFileDto.setPrkEncrypt(encrypt[1]);
                            }
                            break;
                        }
                    }
                }
            }
        }

        return clientFileDto;
    }

    /**
     * Single-DTO form of the temp move. It returns the DTO produced by EncryptUtils, which callers
     * must use in place of the argument.
     */
    private static ClientFileDto decodeFileMethod(ClientFileDto clientFileDto) {
        return EncryptUtils.getFileMoveToTempFile(clientFileDto);
    }

    /**
     * Reads the publish file as UTF-8 into Properties, wraps any IOException in
     * OccClientConfigException, and closes both streams in finally.
     */
    private static Properties readPublishIni(File poolPublishFile){
        Properties poolPublishPro = new Properties();
        InputStreamReader envPublishFr = null;
        FileInputStream fis = null;
        try {
            envPublishFr = new InputStreamReader(fis = new FileInputStream(poolPublishFile),"UTF-8");
            poolPublishPro.load(envPublishFr);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new OccClientConfigException("Failed to read 'pool.publish.ini',cause by " + e.getMessage());
        }finally {
            close(envPublishFr, fis);
        }
        return poolPublishPro;
    }

    /**
     * 在OCC中,按照路径获取文件,并解密和解析成Properties以便读取.
     */
    public static Properties getProFileByOcc(String fileUri, Integer fileVersion) {
        // Always downloads from the server into TEMP_DIR, with no local or snapshot fallback. A
        // null version leaves the DTO's default version in place.
        FileAttributesDTO avd = new FileAttributesDTO(fileUri);
        if(fileVersion != null){
            avd.setFileVersion(fileVersion);
        }
        ClientFileDto clientFileDto = OccDownloadService.getInstance().loadFile(avd,TEMP_DIR);
        Properties pro = new Properties();
        try {
            String decodeFileContent = EncryptUtils.decodeFileContent(clientFileDto);  //文件解密

            List<String> globalVarKeys = OccClientUtil.getGlobalVarKeys(decodeFileContent, false);
            if(globalVarKeys.size() > 0){
                decodeFileContent = EncryptUtils.decodeVarFileContent(clientFileDto, decodeFileContent);
            }

            pro.load(new StringReader(decodeFileContent));
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        return pro;
    }

    public static Properties getProFileByOcc(String fileUri) {
        return getProFileByOcc(fileUri, null);
    }

    /**
     * Each call downloads and decrypts the file again. Nothing is cached between calls.
     */
    public static Object getValueByOcc(String fileUri, Integer fileVersion, String key) {
        Properties proFile = getProFileByOcc(fileUri, fileVersion);
        return proFile.getProperty(key);
    }

    public static Map<String,Object> getValueByOcc(String fileUri, Integer fileVersion, String ...keys) {
        // With no keys, the method returns an empty map without any download. Otherwise the
        // LinkedHashMap keeps the key order, and keys missing from the file map to null.
        if(keys != null && keys.length >0) {
            Properties proFile = getProFileByOcc(fileUri,fileVersion);
            Map<String,Object> map = new LinkedHashMap<String,Object>();
            for(String key : keys) {
                map.put(key, proFile.getProperty(key));
            }
            return map;
        }
        else {
            return new HashMap<String,Object>();
        }
    }

    /**
     * Shortcut for the latest version. It returns null when the key is absent.
     */
    public static Object getValueByOcc(String fileUri, String key) {
        Properties proFile = getProFileByOcc(fileUri, null);
        return proFile.getProperty(key);
    }

    public static Map<String,Object> getValueByOcc(String fileUri, String ...keys) {
        if(keys != null && keys.length >0) {
            Properties proFile = getProFileByOcc(fileUri,null);
            Map<String,Object> map = new LinkedHashMap<String,Object>();
            for(String key : keys) {
                map.put(key, proFile.getProperty(key));
            }
            return map;
        }
        else {
            return new HashMap<String,Object>();
        }
    }

    public static <T> T getSpecificYamlFile(String nsCode, String envCode,String pool, String fileUri, Class<T> clazz) throws FileNotFoundException {
        return getSpecificYamlFile(nsCode,envCode,pool,fileUri,null,clazz);
    }

    /**
     * The file comes from the service for the given namespace, environment, pool and optional
     * secret key. It is parsed as it is, with no decrypt or variable pass here, and the result is
     * null when no file exists.
     */
    public static <T> T getSpecificYamlFile(String nsCode, String envCode,String pool, String fileUri,String secretKey, Class<T> clazz) throws FileNotFoundException {
        File file = getSpecificFile(nsCode, envCode, pool, fileUri,secretKey);
        return file != null && file.exists() ? Yaml.loadType(file,clazz) : null;
    }

    public static <T> YamlStream<T> getSpecificYamlFileIterable(String nsCode, String envCode, String pool, String fileUri, Class<T> clazz) throws FileNotFoundException {
        return getSpecificYamlFileIterable(nsCode,envCode,pool,fileUri,null,clazz);
    }

    public static <T> YamlStream<T> getSpecificYamlFileIterable(String nsCode, String envCode, String pool, String fileUri,String secretKey, Class<T> clazz) throws FileNotFoundException {
        File file = getSpecificFile(nsCode, envCode, pool, fileUri,secretKey);
        return file != null && file.exists() ? Yaml.loadStreamOfType(file,clazz) : null;
    }

    public static <T> T getSpecificJsonFile(String nsCode, String envCode, String pool, String fileUri, Class<T> clazz){
        return getSpecificJsonFile(nsCode,envCode,pool,fileUri,null,clazz);
    }

    /**
     * Reads the file as UTF-8 text through readFileToString, then parses it with fastjson. The
     * result is null when the file is missing.
     */
    public static <T> T getSpecificJsonFile(String nsCode, String envCode, String pool, String fileUri,String secretKey, Class<T> clazz){
        File file = getSpecificFile(nsCode, envCode, pool, fileUri,secretKey);
        return file != null && file.exists() ?JSON.parseObject(readFileToString(file, "UTF-8"),clazz):null;
    }

    public static <T> T getSpecificJsonFile(String nsCode, String envCode, String pool, String fileUri, OccTypeReference<T> typeReference){
        return getSpecificJsonFile(nsCode,envCode,pool,fileUri,null,typeReference);
    }

    public static <T> T getSpecificJsonFile(String nsCode, String envCode, String pool, String fileUri,String secretKey, OccTypeReference<T> typeReference){
        File file = getSpecificFile(nsCode, envCode, pool, fileUri,secretKey);
        return file != null && file.exists() ?JSON.parseObject(readFileToString(file, "UTF-8"),typeReference):null;
    }

    public static Properties getSpecificProperties(String nsCode, String envCode, String pool, String fileUri){
       return getSpecificProperties(nsCode,envCode,pool,fileUri,null);
    }

    /**
     * A missing file gives an empty Properties instead of null, which matches getProFileByOcc.
     */
    public static Properties getSpecificProperties(String nsCode, String envCode, String pool, String fileUri,String secretKey) {
        File file = getSpecificFile(nsCode, envCode, pool, fileUri,secretKey);
        if(!file.exists()){
            return new Properties();
        }
        return OccClientUtil.convertFile2Properties(new ClientFileDto(file));
    }

    public static File getSpecificFile(String nsCode, String envCode, String pool, String fileUri){
        return getSpecificFile(nsCode, envCode, pool, fileUri,null);
    }

    /**
     * Every specific-file overload ends here and hands the whole lookup to the download service.
     */
    public static File getSpecificFile(String nsCode, String envCode, String pool, String fileUri,String secretKey) {
        return OccDownloadService.getInstance().getSpecificFile(nsCode, envCode, pool, fileUri,secretKey);
    }

    /**
     * 关闭离线模式.
     */
    public static void cleanOfflineMode(){
        // The flag is set on the shared singleton, so it affects every later download made through
        // this class.
        OccDownloadService.getInstance().setOfflineMode(false);
    }

    /**
     * Delegates to OccLog4j2AutoConfiguration, which receives the uri unchanged.
     */
    public static void appointLog4j2Conf(String uri){
        OccLog4j2AutoConfiguration.appointLog4j2Conf(uri);
    }
}
