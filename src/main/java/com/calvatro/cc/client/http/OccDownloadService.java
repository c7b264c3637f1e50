/*
 * Keeps each pool's configuration files on local disk up to date and returns them as ClientFileDto
 * sets. A lazily built singleton reads env.ini for env, namespace, address and secretKey, and
 * init(pool) then takes one of three paths. With no env.ini it scans the local directory
 * (compatible mode). With a pending rollback file it reloads the listed versions. Otherwise it
 * asks the server for versions and downloads only the files that changed. Per-uri publish records
 * in poolPublishPro are shared by isNeedDown, loadFile and getEncrypt and are written out by
 * serializeToDisk. A static offline flag, cleared by a timer, and a static secret-variable set
 * span all pools.
 */
package com.calvatro.cc.client.http;

import com.calvatro.cc.client.alarm.ErrorMD5AlarmPool;
import com.calvatro.cc.client.constant.EnvConstant;
import com.calvatro.cc.client.constant.OccClientConstant;
import com.calvatro.cc.client.constant.OccRequestURI;
import com.calvatro.cc.client.exception.OccClientConfigException;
import com.calvatro.cc.client.exception.OccClientException;
import com.calvatro.cc.client.extend.OccLog4j2AutoConfiguration;
import com.calvatro.cc.client.util.EncryptUtils;
import com.calvatro.cc.client.util.MD5Util;
import com.calvatro.cc.client.util.OccClientUtil;
import com.calvatro.cc.model.dto.ClientFileDto;
import com.calvatro.cc.model.dto.FileAttributesDTO;
import com.calvatro.cc.model.dto.OccConfigCriteriaClientDTO;
import com.calvatro.cc.model.dto.OccConfigDownloadDTO;
import com.calvatro.cc.model.dto.OccPublishVersionDTO;
import com.calvatro.cc.model.dto.OccPublishVersionResultDTO;
import com.calvatro.cc.model.util.DecodePrkEncrypt;
import com.calvatro.cc.model.util.OccConstantClient;
import com.calvatro.swift.comm.closeable.SwiftCloseAble;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileCopyUtils;

/**
 * A singleton; the close(...) helper used in the finally blocks is inherited from SwiftCloseAble,
 * since no other close method is declared or imported here.
 */
public class OccDownloadService extends SwiftCloseAble {
    private static final Logger logger = LoggerFactory.getLogger(OccDownloadService.class);
    /** 操作锁 */
    private static final Lock _LOCK = new ReentrantLock();
    /** 单例方式维护外部调用 */
    private static volatile OccDownloadService OCC_CONFIGURE_SERVICE;
    /**
     * A daemon timer (constructor argument true), so pending offline-reset tasks never keep the
     * JVM alive.
     */
    private static volatile Timer _TIMER = new Timer(true);
    //记录本次key对应的解密内容
    private static volatile Properties varProperties = new Properties();
    /**
     * Returns the shared object itself, so callers see later merges only until loadFile swaps in a
     * new Properties.
     */
    public static Properties getVarProperties() {
        return varProperties;
    }

    /** 快照目录 */
    private static final String _SNAPSHOT_DIR = "snapshot";
    /** 临时文件存放目录 */
    private static final String _TEMP_DIR = "temp";

    /** 服务指定的appSecretKey */
    private String secretKey;
    /**
     * Read once in the constructor; init(String, ...) checks again whether it exists in order to
     * choose compatible mode.
     */
    private File envFile = new File(OccClientConstant.GLOBAL_CONFIG_PATH, "env.ini");
    /**
     * Stays empty if env.ini could not be read, so getEnv, getNamespace and getAddress then return
     * null.
     */
    private Properties envPro = new Properties();

    /** 指定版本文件 */
    private File poolVersionFile;
    /**
     * Pinned versions per uri, in the form fileVersion,publishVersion with an optional third field
     * marking the common namespace; the map is empty when the pool has no .version.ini.
     */
    private Properties poolVersionPro;
    /** 发布版本文件 */
    private File poolPublishFile;
    /**
     * Per-uri record in the form "fileVersion,publishVersion[,c]|md5[|encryptType,key]";
     * isNeedDown writes the first part and loadFile or isNeedDown appends the rest.
     */
    private Properties poolPublishPro;
    /** 回滚版本文件 */
    private File poolRollbackFile;
    /**
     * Lives in a rollback subfolder and is rewritten on each serializeToDisk with the same content
     * as publish.ini, which is the format rollbackFiles parses.
     */
    private File poolRollbackFileBak;
    /**
     * Switched on when the version request yields an OccPublishVersionDTO and switched off 60
     * seconds later by a timer task; while it is on, nothing is downloaded or written to disk.
     */
    private boolean isOfflineMode;
    /**
     * Absolute paths of snapshot files whose MD5 differs from the recorded one; the set is reset
     * by each init(pool) and only raises an alarm in PROD.
     */
    private Set<String> errorMD5FileList;

    /**
     * Only a missing global config path or a reserved namespace aborts construction; any other
     * failure, such as a missing env.ini, is swallowed, leaving envPro empty and secretKey null.
     */
    private OccDownloadService() {
        if(OccClientConstant.GLOBAL_CONFIG_PATH == null) {
            throw new IllegalArgumentException("'global.config.path' was not found!");
        }
        InputStreamReader envFr = null;
        FileInputStream fis = null;
        try {
            envPro.load(envFr = new InputStreamReader(fis = new FileInputStream(envFile), "UTF-8"));
            this.secretKey = envPro.getProperty("secretKey");
            // checkEnv runs first so that a reserved namespace is rejected before checkEnvChange
            // touches any snapshot files.
            checkEnv();
            checkEnvChange();

            startingLog();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            // ignore
        } finally {
            close(envFr, fis);
        }
    }

    /**
     * Prints a banner to standard output showing the client version, address, namespace and env;
     * any of these may print as null.
     */
    private void startingLog() {
        System.out.printf("                .__  _____  __                                \n  ________  _  _|__|/ ____\\/  |_  _____    ___________  ____  \n /  ___/\\ \\/ \\/ /  \\   __\\\\   __\\ \\__  \\ _/ __ \\_  __ \\/  _ \\ \n \\___ \\  \\     /|  ||  |   |  |    / __ \\\\  ___/|  | \\(  <_> )\n/____  >  \\/\\_/ |__||__|   |__|   (____  /\\___  >__|   \\____/ \n     \\/                                \\/     \\/              \n*******************************************\n          Swift Aero Client %s            \n      [%s]           \n          namespace = [%s]        \n            env = [%s]           \n*******************************************\n", OccClientConstant.CLIENT_VERSION, getAddress(), getNamespace(), getEnv());
    }

    /**
     * Only a namespace equal to COMM_NS_CODE (compared case-insensitively) is fatal; missing env,
     * namespace or address only log a warning.
     */
    private void checkEnv() throws IllegalArgumentException {
        if(getEnv() == null) {
            logger.warn("env.ini => property 'env' is null!");
        }

        if(getNamespace() == null) {
            logger.warn("env.ini => property 'namespace' is null!");
        } else if(OccClientConstant.COMM_NS_CODE.equalsIgnoreCase(getNamespace())) {
            throw new IllegalArgumentException("[namespace=" + getNamespace() + "] is system reserved word,please specify the specific name!!!");
        }

        if(getAddress() == null) {
            logger.warn("env.ini => property 'address' is null!");
        }
    }

    /**
     * env.last.ini in the snapshot folder holds the env.ini seen at the last start. On a fresh
     * install, or when namespace or env differ (address alone does not count), every snapshot .ini
     * is wiped so that publish records from another namespace or env are not reused.
     */
    private void checkEnvChange() {
        File envLastFile = new File(OccClientConstant.SNAPSHOT_FILE, "env.last.ini");
        if(!envLastFile.exists()) { //新安装写入
            // The parent folder must exist before FileCopyUtils can write env.last.ini into it.
            if(!envLastFile.getParentFile().exists()) {
                envLastFile.getParentFile().mkdirs();
            }
            deletePublishIni(envLastFile);
            return ;
        }

        Properties envLastPro = OccClientUtil.convertFile2Properties(new ClientFileDto(envLastFile));

        // Example: a stored namespace of b against a current namespace of a wipes the snapshots,
        // even when env is unchanged.
        if(!getNamespace().equals(envLastPro.get("namespace")) || !getEnv().equals(envLastPro.get("env"))) {
            deletePublishIni(envLastFile);
        }
    }

    /**
     * Deletes only top-level files ending in .ini, env.last.ini included, then recreates
     * env.last.ini by copying env.ini. If the copy fails, the next start sees a fresh install
     * again. listFiles returns null when the folder cannot be read, and the null check covers
     * that.
     */
    private void deletePublishIni(File envLastFile) {
        File snapshot = OccClientConstant.SNAPSHOT_FILE;
        File[] publishInis = snapshot.listFiles((dir, name) -> name.endsWith(".ini"));
        if(publishInis != null && publishInis.length > 0) {
            for(File publishIni : publishInis) {
                publishIni.delete();
            }
        }

        try {
            FileCopyUtils.copy(envFile, envLastFile);
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible, and the
     * lock runs only while the field is still null.
     */
    public static OccDownloadService getInstance() {
        if(OCC_CONFIGURE_SERVICE == null) {
            _LOCK.lock();
            try {
                if(OCC_CONFIGURE_SERVICE == null) {
                    OCC_CONFIGURE_SERVICE = new OccDownloadService();
                }
            } finally {
                _LOCK.unlock();
            }
        }
        return OCC_CONFIGURE_SERVICE;
    }

    /**
     * Synchronized so that per-pool state (the publish and version Properties, the rollback paths)
     * is not reset by a concurrent call halfway through loading.
     */
    public synchronized Set<ClientFileDto> init(String pool, int searchType, Set<String> uriSet, String from) {
        if(logger.isInfoEnabled()) {
            logger.info("Load pool '{}' starting...", pool);
        }

        Set<ClientFileDto> returnSet;
        // Without env.ini, init(pool) is not called, so the pool fields keep whatever an earlier
        // call left in them.
        if(!envFile.exists()) {
            returnSet = compatibleFiles(pool, searchType, uriSet, from, "\"env.ini\" is not exists.");
        } else {
            // Must run before the rollback check, because init(pool) is what assigns
            // poolRollbackFile.
            init(pool);
            if(poolRollbackFile.exists()) {
                if(logger.isInfoEnabled()) {
                    logger.info("Find '{}' , ready to rollback.", poolRollbackFile.getName());
                }

                // rollbackFiles deletes the rollback file in its finally block, so a rollback
                // happens at most once per file placed there.
                returnSet = rollbackFiles(pool);
                if(logger.isInfoEnabled()) {
                    logger.info("The rollback phase has been completed.");
                }
            } else {
                returnSet = commFiles(pool, searchType, uriSet, from);
            }
        }

        return returnSet;
    }

    /**
     * Uses the same static lock as getInstance, so a timer-thread reset and a caller's update do
     * not interleave.
     */
    public void setOfflineMode(boolean offlineStatus) {
        _LOCK.lock();
        try {
            this.isOfflineMode = offlineStatus;
        } finally {
            _LOCK.unlock();
        }
    }

    /**
     * pool can be null here when the call comes from the two-argument loadFile.
     */
    private void checkErrorMD5Files(String pool) {
        if(EnvConstant.PROD.equals(getEnv()) && errorMD5FileList != null && !errorMD5FileList.isEmpty()) {
            ErrorMD5AlarmPool.alarm(pool, errorMD5FileList);
        }
    }

    /**
     * Resets all per-pool state. Version pins come from the global config folder and publish
     * records from the snapshot folder. A missing file leaves an empty Properties, but a file that
     * cannot be read throws OccClientConfigException. Only the paths of the rollback files are
     * computed here.
     */
    private void init(String pool) {
        poolVersionPro = new Properties();
        poolPublishPro = new Properties();
        errorMD5FileList = new HashSet<>();

        poolVersionFile = new File(OccClientConstant.GLOBAL_CONFIG_PATH, pool + ".version.ini");
        if(poolVersionFile.exists()) {
            InputStreamReader envVersionFr = null;
            FileInputStream fis = null;
            try {
                poolVersionPro.load(envVersionFr = new InputStreamReader(fis = new FileInputStream(poolVersionFile), "UTF-8"));
            } catch(IOException e) {
                logger.error(e.getMessage(), e);
                throw new OccClientConfigException("Failed to read \"" + pool + ".version.ini\",cause by " + e.getMessage());
            } finally {
                close(envVersionFr, fis);
            }
        }

        poolPublishFile = new File(OccClientConstant.SNAPSHOT_FILE, pool + ".publish.ini");
        if(poolPublishFile.exists()) {
            InputStreamReader envPublishFr = null;
            FileInputStream fis = null;
            try {
                poolPublishPro.load(envPublishFr = new InputStreamReader(fis = new FileInputStream(poolPublishFile), "UTF-8"));
            } catch(IOException e) {
                logger.error(e.getMessage(), e);
                throw new OccClientConfigException("Failed to read 'pool.publish.ini',cause by " + e.getMessage());
            } finally {
                close(envPublishFr, fis);
            }
        }

        poolRollbackFile = new File(OccClientConstant.GLOBAL_CONFIG_PATH, pool + ".rollback.ini");
        poolRollbackFileBak = new File(OccClientConstant.GLOBAL_CONFIG_PATH + File.separator + "rollback", pool + ".rollback.ini");
    }

    /**
     * The three getters trim the raw value and return null when the key is missing from env.ini.
     */
    public String getEnv() {
        String env = envPro.getProperty("env");
        return env != null ? env.trim() : null;
    }

    public String getNamespace() {
        String namespace = envPro.getProperty("namespace");
        return namespace != null ? namespace.trim() : null;
    }

    public String getAddress() {
        String address = envPro.getProperty("address");
        return address != null ? address.trim() : null;
    }

    /**
     * Tries GLOBAL/pool first. If that is missing and the pool has a '-' after its first
     * character, it tries GLOBAL/parent/pool, where parent is the text before the last '-'.
     * Example: order-api falls back to GLOBAL/order/order-api. Otherwise it returns null.
     */
    private File getPoolDirectory(String pool) {
        File poolDirectory = new File(OccClientConstant.GLOBAL_CONFIG_PATH, pool);
        if(!poolDirectory.exists()) {
            int index = pool.lastIndexOf("-");
            if(index > 0) {
                String parentPool = pool.substring(0, index);
                poolDirectory = new File(OccClientConstant.GLOBAL_CONFIG_PATH + File.separator + parentPool, pool);
                return poolDirectory.exists() ? poolDirectory : null;
            } else {
                return null;
            }
        }
        return poolDirectory;
    }

    /**
     * The online path. It fetches the default and pinned uri lists, loads each file, then persists
     * the publish records and checks MD5 mismatches. If nothing loads, it falls back to compatible
     * mode.
     */
    private Set<ClientFileDto> commFiles(String pool, int searchType, Set<String> uriSet, String from) {
        OccPublishVersionResultDTO resultDTO = null;
        if(!isOfflineMode) {
            OccPublishVersionDTO publishDTO = makePublishDTO(uriSet, pool);
            // Any positive searchType asks for AND; zero or a negative value asks for OR.
            publishDTO.setSearchType(searchType > 0 ? OccClientConstant.SEARCH_TYPE_AND : OccClientConstant.SEARCH_TYPE_OR);

            resultDTO = OccRequestService.retrieveVersion(url(OccRequestURI.RETRIEVE_VERSION_URL), publishDTO, this.secretKey);
            // A result that is itself an OccPublishVersionDTO turns offline mode on; any other
            // result turns it off.
            setOfflineMode(resultDTO instanceof OccPublishVersionDTO);
        }

        if(isOfflineMode) {
            // Each offline call schedules its own reset 60000 ms later, so several reset tasks can
            // be pending at once.
            _TIMER.schedule(new TimerTask() {
                @Override
                public void run() {
                    setOfflineMode(false);
                }
            }, 60000L);

            // Offline with no local publish record there is nothing to rebuild from, so the local
            // directory is scanned instead.
            if(poolPublishPro.isEmpty()) {
                return compatibleFiles(pool, searchType, uriSet, from, "In offline mode,\"" + pool + ".publish.ini\" is empty.");
            } else {
                if(resultDTO == null) {
                    // When offline mode was already on, no request was sent and resultDTO is null,
                    // so a DTO is built from the local uriSet and version pins.
                    resultDTO = makePublishDTO(uriSet, pool);
                }
                resultDTO = initOfflineDTO(resultDTO, pool, searchType, uriSet, from);
            }
        }

        List<FileAttributesDTO> defaultUri = resultDTO.getDefaultUri();
        List<FileAttributesDTO> appointUri = resultDTO.getAppointUri();

        Set<ClientFileDto> files = new LinkedHashSet<>();
        if(defaultUri != null) {
            //如果是注册中心没有返回pool，那么需要从返回的uri中获取
            if((pool == null || "".equals(pool.trim())) && defaultUri.size() == 1) {
                pool = defaultUri.get(0).getModule();
                init(pool);
            }

            //纠正本地存储的uri指定版本，确保发布时，更新发布信息
            defaultUri = correctAppointVersion(defaultUri);
            // Local pins override the versions the server reported for these uris before the
            // download decision is made.
            files = add2Sets(files, pool, defaultUri);
        }

        if(appointUri != null) {
            files = add2Sets(files, pool, appointUri);
        }

        // Must come after every load, because isNeedDown and loadFile update poolPublishPro as
        // they run.
        serializeToDisk();
        checkErrorMD5Files(pool);
        return files.isEmpty() ? compatibleFiles(pool, searchType, uriSet, from, "No files downloaded successfully.") : files;
    }

    /**
     * Each entry is loaded into the snapshot folder and log4j2 is initialised per file; the
     * parameter receives both the default list and the pinned list.
     */
    private Set<ClientFileDto> add2Sets(Set<ClientFileDto> files, String pool, List<FileAttributesDTO> defaultUri) {
        for (FileAttributesDTO avd : defaultUri) {
            ClientFileDto dto = loadFile(avd, _SNAPSHOT_DIR, pool);
            files.add(dto);
            OccLog4j2AutoConfiguration.initLog4j2(dto, avd.getUri());
        }
        return files;
    }

    /**
     * 兼容模式下的获取文件配置
     * @param pool
     * @param searchType
     * @param uriSet
     * @param msg
     *
     * @return
     */
    private Set<ClientFileDto> compatibleFiles(String pool, int searchType, Set<String> uriSet, String from, String msg) {
        // Compatible mode: scans the pool directory and, for OR searches, adds the requested files
        // that exist directly under the global config path.
        if(logger.isInfoEnabled()) {
            logger.info("[Occ Client] - open compatible mode. pool={},searchType={},uri={},from={},msg={}", pool, searchType, uriSet, from, msg);
        }

        File poolDirectory = getPoolDirectory(pool);
        // No matching pool directory means an empty result unless the OR supplement below finds
        // files.
        Set<ClientFileDto> files = poolDirectory != null ? getAllCompatibleFile(poolDirectory, searchType, uriSet) : new LinkedHashSet<>();

        // AND is left out here because the directory scan already limits AND results to the
        // requested uris.
        if(searchType == OccClientConstant.SEARCH_TYPE_OR //补充指定加载文件
                && uriSet != null && !uriSet.isEmpty()) {
            for(String uri : uriSet) {
                File f = new File(OccClientConstant.GLOBAL_CONFIG_PATH, uri);
                if(f.exists()) {
                    ClientFileDto dto = new ClientFileDto(f);
                    files.add(dto);
                    OccLog4j2AutoConfiguration.initLog4j2(dto, uri);
                }
            }
        }

        return files;
    }

    /**
     * 递归目录及子目录获得该目录下所有文件
     * path格式必须为绝对路径
     * @param poolDirectory
     * @param searchType
     * @param uriSet
     */
    private Set<ClientFileDto> getAllCompatibleFile(File poolDirectory, int searchType, Set<String> uriSet) {
        // AND with a non-empty uriSet keeps only the requested files and returns as soon as their
        // count is reached. AND with an empty or null uriSet, and OR, keep every file. Folders
        // that OccClientUtil marks as ignored are skipped. Example: an AND request for {a/x.ini,
        // a/y.ini} stops at the second match.
        if(!poolDirectory.isDirectory()) {
            return new LinkedHashSet<>();
        }

        // listFiles returns null on an I/O error, and that case yields an empty set like an empty
        // folder does.
        File[] subList = poolDirectory.listFiles();
        if(subList != null && subList.length > 0) {
            Set<ClientFileDto> listFile = new LinkedHashSet<>();
            for(File file : subList) {
                if(file.isDirectory()) {
                    if(!OccClientUtil.isIgnoreDirectory(file)) {//如果目录不为忽略目录
                        listFile.addAll(getAllCompatibleFile(file, searchType, uriSet));
                        //目录的排除优化以及指定加载文件优化
                        if(searchType == OccClientConstant.SEARCH_TYPE_AND && uriSet != null && !uriSet.isEmpty() && listFile.size() == uriSet.size()) {
                            return listFile;
                        }
                    }
                } else {
                    if(searchType == OccClientConstant.SEARCH_TYPE_AND) {
                        if(containFile(uriSet, file)) {
                            listFile.add(new ClientFileDto(file));
                            //指定加载优化
                            if(listFile.size() == uriSet.size()) {
                                // containFile returned true, so uriSet is non-empty here and
                                // size() is safe to call.
                                return listFile;
                            }
                        } else if(uriSet == null || uriSet.isEmpty()){ //指定加载文件筛选掉非指定加载文件
                            listFile.add(new ClientFileDto(file));
                        }
                    } else {
                        listFile.add(new ClientFileDto(file));
                    }
                }
            }
            return listFile;
        } else {
            return new LinkedHashSet<>();
        }
    }

    /**
     * File.equals compares path strings, not resolved files, so a match requires both paths to be
     * built from GLOBAL_CONFIG_PATH in the same way. Example: uri a/x.ini matches the scanned file
     * GLOBAL/a/x.ini.
     */
    private boolean containFile(Set<String> uriSet, File file) {
        if(uriSet != null && !uriSet.isEmpty()) {
            for(String fileUri : uriSet) {
                File appointFile = new File(OccClientConstant.GLOBAL_CONFIG_PATH, fileUri);
                if(appointFile.equals(file)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Public entry without a pool. The finally block runs log4j2 initialisation and the MD5 alarm
     * even when the load throws, in which case dto is still null.
     */
    public ClientFileDto loadFile(FileAttributesDTO avd, String dir) {
        ClientFileDto dto = null;
        try {
            dto = loadFile(avd, dir, null);
            return dto;
        } finally {
            OccLog4j2AutoConfiguration.initLog4j2(dto, avd.getUri());
            checkErrorMD5Files(null);
        }
    }

    /**
     * 加载配置文件
     * @param avd
     * @param dir
     *
     * @return
     */
    public ClientFileDto loadFile(FileAttributesDTO avd, String dir, String pool) {
        ClientFileDto clientFileDto = new ClientFileDto();
        // Outside the temp folder, a file with the same uri under LOCAL_FILE always wins, with no
        // download and no change to the publish record.
        if(!_TEMP_DIR.equals(dir)) {
            File localFile = new File(OccClientConstant.LOCAL_FILE, avd.getUri());
            if(localFile.exists()) {
                if(logger.isInfoEnabled()) {
                    logger.info("'{}' of downloading has been cancelled,use local file '{}'.", avd.getUri(), localFile.getAbsolutePath());
                }
                clientFileDto.setFile(localFile);
                return clientFileDto;
            }
        }

        // Besides deciding, isNeedDown also rewrites this uri's publish record with the server
        // version.
        if(!isNeedDown(avd, dir)) { //不需要下载
            File file = new File(OccClientConstant.GLOBAL_CONFIG_PATH + File.separator + dir, avd.getUri());
            //当文件未发生变更,但encrypt信息变更时
            if(avd.getEncryptType() !=null && avd.getPrkEncrypt() != null) {
                clientFileDto.setEncryptType(avd.getEncryptType());
                clientFileDto.setPrkEncrypt(DecodePrkEncrypt.getBase64(avd.getPrkEncrypt()));
            }
            clientFileDto.setFile(file);
            // Loads the secret-variable file into the shared set only when that set is still
            // empty, so the first folder loaded fills it for all later callers.
            if(varProperties == null || varProperties.isEmpty()){
                File varFile = new File(OccClientConstant.GLOBAL_CONFIG_PATH + File.separator + dir,"variable.secret.ini");
                if(varFile.exists()){
                    try {
                        varProperties.load(new FileInputStream(varFile));
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                        throw new OccClientConfigException("read varProperties error, cannot find ns-var encryptInfo");
                    }
                }
            }
            clientFileDto.setVarProperties(varProperties);
            return clientFileDto;
        }

        long start = System.currentTimeMillis();
        // The request uses env and namespace from env.ini; fileVersion is sent only when known.
        // isComm becomes 1 for the common namespace and -1 when there is no pool, and is otherwise
        // left unset.
        OccConfigCriteriaClientDTO occDTO = new OccConfigCriteriaClientDTO();
        occDTO.setNsCode(getNamespace());
        occDTO.setEnvCode(getEnv());
        occDTO.setModule(pool);
        occDTO.setGroupPath(avd.getGroupPath());
        occDTO.setFileName(avd.getFileName());
        if(avd.getFileVersion() != null) {
            occDTO.setFileVersion(avd.getFileVersion());
        }
        occDTO.setPublishVersion(avd.getPublishVersion());
        if(OccClientConstant.COMM_NS_CODE.equals(avd.getNsCode())) {
            occDTO.setIsComm(1);
        }else if(pool == null){
            occDTO.setIsComm(-1);
        }
        OccConfigDownloadDTO result = OccRequestService.getConfig(url(OccRequestURI.GET_CONFIG_URL), occDTO, dir, this.secretKey);

        if(logger.isInfoEnabled()) {
            long end = System.currentTimeMillis();
            logger.info("Download file '{}'({},{}{}) spend {} ms.", avd.getUri(), avd.getFileVersion(), avd.getPublishVersion(), getCommSuffix(avd), end - start);
        }

        File returnFile = result.getProFile();
        // Only snapshot loads are recorded. isNeedDown has already stored the version string, so
        // it is non-null here and the MD5 and encryption data are appended. Example: 3,7 becomes
        // 3,7|md5 or 3,7|md5|type,key.
        if(_SNAPSHOT_DIR.equals(dir)) {
            String version = poolPublishPro.getProperty(avd.getUri());
            try {
                if(result.getEncryptType() != null && !"".equals(result.getEncryptType())) {
                    poolPublishPro.put(avd.getUri(), version + "|" + MD5Util.getMD5(returnFile) + "|" + result.getEncryptType() + "," + result.getPrkEncrypt());
                }else {
                    poolPublishPro.put(avd.getUri(), version + "|" + MD5Util.getMD5(returnFile));
                }
            } catch (Exception e) {
                logger.error("create publish.ini error!!! ");
                logger.error(e.getMessage(), e);
            }
        }
        File varFile = new File(OccClientConstant.GLOBAL_CONFIG_PATH + File.separator + dir + File.separator + "variable.secret.ini");
        // Merge order: start from the downloaded variables, add keys found only in the shared set,
        // make the result the shared set, add keys found only in the local file, drop hidden
        // unencrypted entries, then write the result back. Example: downloaded {A}, shared {A,B},
        // file {C} gives {A,B,C}.
        if(result.getVarProperties() != null){
            OutputStreamWriter outputStreamWriter = null;
            FileOutputStream fileOutputStream = null;
            FileInputStream fileInputStream = null;
            try {
                Properties varPro = result.getVarProperties();
                //将varProperties本地内容与下载内容中未公开属性比对，若只存在于本地内容，则加入
                Set<String> varNames = varProperties.stringPropertyNames();
                if(varNames != null && varNames.size() > 0){
                    for(String key : varNames){
                        if(!varPro.containsKey(key) && varProperties.get(key) != null){
                            varPro.put(key,varProperties.get(key));
                        }
                    }
                }
                varProperties = varPro;
                //将本地secret中的项与varProperties内容比对，若只存在于本地内容，则加入
                if(varFile.exists()){
                    Properties properties = new Properties();
                    properties.load(fileInputStream = new FileInputStream(varFile));
                    Set<String> propertyNames = properties.stringPropertyNames();
                    if(propertyNames != null && propertyNames.size() > 0) {
                        for (String key : propertyNames) {
                            if (!varProperties.containsKey(key) && properties.get(key) != null) {
                                varProperties.put(key, properties.get(key));
                            }
                        }
                    }
                }
                //处理varProperties，去除加密变量中加密状态和未公开的
                if(varProperties != null && varProperties.size() >= 0) {
                    // The loop walks a key set taken before any removal, so removing keys does not
                    // disturb it. Each value must have at least three '|'-separated parts.
                    Set<String> varNamesFromVarProperties = varProperties.stringPropertyNames();
                    for (String key : varNamesFromVarProperties) {
                        String[] values = varProperties.getProperty(key).split("\\|");
                        //当变量未公开时，不加载进项目
                        if(("0").equals(values[0]) && (OccConstantClient.OOC_UNENCRYPTED).equals(values[2])){
                            varProperties.remove(key);
                        }
                    }
                }
                //判断一遍，方便加入本地secret内容到项目中
                if(varProperties != null && varProperties.size() >= 0) {
                    clientFileDto.setVarProperties(varProperties);
                    // Overwrites variable.secret.ini with the merged set, so local-only keys
                    // survive the next download.
                    outputStreamWriter = new OutputStreamWriter(fileOutputStream = new FileOutputStream(varFile),
                            "UTF-8");
                    varProperties.store(outputStreamWriter,"");
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                throw new OccClientConfigException("read varProperties error, cannot find ns-var encryptInfo in download");
            } finally {
                // Each stream is closed in its own try, so one failing close does not skip the
                // others.
                try {
                    if(outputStreamWriter != null){
                        outputStreamWriter.close();
                    }
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
                try {
                    if(fileOutputStream != null){
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
                try {
                    if(fileInputStream != null){
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        // The downloaded file and its encryption data are set even when no secret variables came
        // back.
        clientFileDto.setFile(returnFile);
        clientFileDto.setEncryptType(result.getEncryptType());
        clientFileDto.setPrkEncrypt(result.getPrkEncrypt());

        return clientFileDto;
    }

    /**
     * Each rollback value looks like fileVersion,publishVersion|md5; only the part before the
     * first '|' is used. Example: a/x.ini=3,7|abc loads file version 3 with publish version 7
     * through the normal snapshot path.
     */
    private Set<ClientFileDto> rollbackFiles(String pool) {
        InputStreamReader rollBackFr = null;
        FileInputStream fis = null;
        try {
            //开始回滚
            rollBackFr = new InputStreamReader(fis = new FileInputStream(poolRollbackFile), "UTF-8");
            Properties rollbackPro = new Properties();
            rollbackPro.load(rollBackFr);

            Set<ClientFileDto> files = new LinkedHashSet<>();
            for(Map.Entry<Object, Object> entry : rollbackPro.entrySet()) {
                String uri = entry.getKey().toString();
                // Fewer than two comma-separated fields, or a non-numeric field, fails in the next
                // line with an array-index or number-format error, not with the IOException
                // handler below.
                String[] versions = entry.getValue().toString().split("\\|")[0].split(","); //备份文件的值为 版本|md5

                FileAttributesDTO avd = getEncrypt(new FileAttributesDTO(uri, Integer.parseInt(versions[0]), Integer.parseInt(versions[1])), uri);
                ClientFileDto dto = loadFile(avd, _SNAPSHOT_DIR, pool);
                files.add(dto);
                OccLog4j2AutoConfiguration.initLog4j2(dto, avd.getUri());
            }

            serializeToDisk();
            checkErrorMD5Files(pool);
            return files;
        } catch(IOException e) {
            throw new OccClientConfigException("'pool.rollback.file' is in an incorrect format.", e);
        } finally {
            close(rollBackFr, fis);
            // Deleted on success and on failure alike, so a malformed rollback file is not
            // retried.
            poolRollbackFile.delete(); //rollbackPro对应的file文件是必须要删除的
        }
    }

    /**
     * Offline means no download and temp means always download. Otherwise the record is first
     * overwritten with the server version, then: no earlier record, a different version or a
     * missing snapshot each trigger a download. Example: a record of 3,7|abc against server 3,8
     * downloads, while against 3,7 it only checks the MD5.
     */
    private boolean isNeedDown(FileAttributesDTO avd, String dir) {
        if(isOfflineMode) {
            logger.warn("'{}' run with offline mode.", avd.getUri());
            return false;
        }

        if(_TEMP_DIR.equals(dir)) {
            return true;
        }

        String uriProp = poolPublishPro.getProperty(avd.getUri());
        String[] filePublish = null;
        String localPubVersion = null;
        if(uriProp != null) {
            // A record without '|' yields one part, and the else branch below then computes a
            // fresh MD5.
            filePublish = uriProp.split("\\|");
            localPubVersion = filePublish[0];
        }

        // Common-namespace files get a ,c suffix, for example 3,7,c, which keeps them distinct
        // from the same numbers in the pool namespace.
        String serverPubVersion = avd.getFileVersion() + "," + avd.getPublishVersion() + getCommSuffix(avd);
        poolPublishPro.put(avd.getUri(), serverPubVersion); //设置服务器端对应的发布版本

        if(filePublish != null && localPubVersion != null) {
            if(!localPubVersion.trim().equals(serverPubVersion)) {
                return true;
            }

            File snapshotFile = new File(OccClientConstant.SNAPSHOT_FILE, avd.getUri());
            if(!snapshotFile.exists()) { //丢失时，需要重新下载
                return true;
            }

            try {
                String fileMD5 = MD5Util.getMD5(snapshotFile);
                //判断文件是否被篡改
                if(filePublish.length > 1) {
                    // A mismatch against a non-empty recorded MD5 is only reported; the file is
                    // not downloaded again.
                    if(!fileMD5.equalsIgnoreCase(filePublish[1]) && !"".equals(filePublish[1])) {
                        errorMD5FileList.add(snapshotFile.getAbsolutePath());
                    }

                    //为回滚版本提供md5
                    if("".equals(filePublish[1])) {
                        poolPublishPro.put(avd.getUri(), serverPubVersion + "|" + fileMD5 +
                                (avd.getEncryptType() != null && !"".equals(avd.getEncryptType()) ?
                                "|" + avd.getEncryptType() + "," + DecodePrkEncrypt.getBase64(avd.getPrkEncrypt()) : ""));
                    } else {
                        poolPublishPro.put(avd.getUri(), serverPubVersion + "|" + filePublish[1] + (filePublish.length > 2 ? "|" + filePublish[2] : ""));
                    }
                } else{
                    poolPublishPro.put(avd.getUri(), serverPubVersion + "|" + fileMD5 +
                            (avd.getEncryptType() != null && !"".equals(avd.getEncryptType()) ?
                                    "|" + avd.getEncryptType() + "," + DecodePrkEncrypt.getBase64(avd.getPrkEncrypt()) : ""));
                }
            } catch(Exception e) {
                //ignore
            }

            if(logger.isInfoEnabled()) {
                logger.info("'{}'({},{}{}) consistent with the server version, no need to update.", avd.getUri(), avd.getFileVersion(), avd.getPublishVersion(), getCommSuffix(avd));
            }

            return false;
        }

        return true;
    }

    /**
     * Adds ,c for the common namespace and nothing otherwise; used in version strings and log
     * lines alike.
     */
    private String getCommSuffix(FileAttributesDTO avd) {
        return OccClientConstant.COMM_NS_CODE.equals(avd.getNsCode()) ? ",c" : "";
    }

    private OccPublishVersionDTO makePublishDTO(Set<String> uriSet, String pool) {
        OccPublishVersionDTO dto = new OccPublishVersionDTO();
        dto.setEnvCode(getEnv());
        dto.setNsCode(getNamespace());
        dto.setModule(pool);

        // separation returns an Object array, so both lists are cast back on the way out.
        Object[] separation = separation(uriSet);
        dto.setDefaultUri((List<FileAttributesDTO>) separation[0]);
        dto.setAppointUri((List<FileAttributesDTO>) separation[1]);
        return dto;
    }

    /**
     * Uris without a '/' are skipped. A uri pinned in .version.ini goes to the appoint list, using
     * the first field as file version and the common namespace when there are three or more
     * fields. Example: a/x.ini=3,7,c gives file version 3, common namespace. Every other uri goes
     * to the default list.
     */
    private Object[] separation(Set<String> uriSet) {
        List<FileAttributesDTO> defaultVersionUri = new ArrayList<>();
        List<FileAttributesDTO> appointVersionUri = new ArrayList<>();

        if(uriSet != null) {
            for(String uri : uriSet) {
                if(!uri.contains("/")) {
                    logger.error("{} is a error uri,ignore.", uri);
                    continue;
                }

                if(poolVersionPro.containsKey(uri)) {
                    String version = poolVersionPro.getProperty(uri).trim();
                    String[] vs = version.split(",");

                    String nsCode = vs.length > 2 ? OccClientConstant.COMM_NS_CODE : getNamespace();
                    FileAttributesDTO appoint = new FileAttributesDTO(uri, Integer.parseInt(vs[0]), nsCode);
                    appointVersionUri.add(getEncrypt(appoint,uri));
                } else {
                    FileAttributesDTO appoint = new FileAttributesDTO(uri);
                    defaultVersionUri.add(getEncrypt(appoint,uri));
                }
            }
        }

        return new Object[] {defaultVersionUri, appointVersionUri};
    }

    /**
     * Modifies the server's default entries in place. A pin must be fileVersion,publishVersion
     * with an optional third field; fewer than two fields, or c in second place, throws. Example:
     * 3 throws, and 3,7,c sets 3, 7 and the common namespace.
     */
    private List<FileAttributesDTO> correctAppointVersion(List<FileAttributesDTO> defaultUri) {
        Iterator<FileAttributesDTO> iter = defaultUri.iterator();
        while(iter.hasNext()) {
            FileAttributesDTO avd = iter.next();
            if(poolVersionPro.containsKey(avd.getUri())) { //是指定版本,不是默认版本
                String version = poolVersionPro.getProperty(avd.getUri()).trim();
                String vs[] = version.split(",");

                if(vs.length < 2 || "c".equals(vs[1])) {
                    throw new OccClientConfigException("[" + avd.getUri() + "=" + version + "]appoint version length is less than 2,the correct configuration is url={fileVersion},{publishVersion} or url={fileVersion},{publishVersion},c");
                } else { //本地配置的指定版本
                    avd.setFileVersion(Integer.parseInt(vs[0]));
                    avd.setPublishVersion(Integer.parseInt(vs[1]));

                    if(vs.length > 2) {
                        avd.setNsCode(OccClientConstant.COMM_NS_CODE);
                    }
                }
            }
        }
        return defaultUri;
    }

    /**
     * AND with a uriSet rebuilds only the requested uris. Otherwise every uri in the publish
     * record is used, and OR also appends the requested uris, so a uri found in both appears twice
     * in the list.
     */
    private OccPublishVersionResultDTO initOfflineDTO(OccPublishVersionResultDTO resultDTO, String pool, int searchType, Set<String> uriSet, String from) {
        if(poolPublishPro.isEmpty()) {
            throw new OccClientException("offline:'snapshot/" + pool + ".publish.ini' is not exits,from=" + from);
        }

        if(searchType == OccClientConstant.SEARCH_TYPE_AND && uriSet != null) {
            resultDTO.setDefaultUri(getUriFrom(uriSet));
        } else {
            Set<String> publishUriSet = poolPublishPro.stringPropertyNames();
            resultDTO.setDefaultUri(getUriFrom(publishUriSet));
            if(searchType == OccClientConstant.SEARCH_TYPE_OR && uriSet != null) {
                resultDTO.getDefaultUri().addAll(getUriFrom(uriSet));
            }
        }
        return resultDTO;
    }

    /**
     * Same '/' filter as separation, but without version pins; encryption data still comes from
     * the publish record.
     */
    private List<FileAttributesDTO> getUriFrom(Set<String> uriSet) {
        List<FileAttributesDTO> list = new ArrayList<>();
        for(String uri : uriSet) {
            if(!uri.contains("/")) {
                logger.error("{} is a error uri,ignore.", uri);
                continue;
            }
            FileAttributesDTO appoint = new FileAttributesDTO(uri);
            list.add(getEncrypt(appoint,uri));
        }
        return list;
    }


    /**
     * Reads the third '|' part of the publish record as type,key. Example: 3,7|abc|T,K sets
     * isEncrypt to 1, type T and the key decoded from K. A record with fewer parts sets isEncrypt
     * to 0, and with no record the DTO is returned untouched.
     */
    private FileAttributesDTO getEncrypt(FileAttributesDTO attributesDTO,String uri) {
        //避免首次下载的空指针，首次下载时poolPubLish为空
        if(poolPublishPro == null || poolPublishPro.isEmpty()) {
            return attributesDTO;
        }
        if(!poolPublishPro.containsKey(uri)) {
            return attributesDTO;
        }
        String encryptInfo = poolPublishPro.getProperty(uri).trim();
        String[] encryptSet = encryptInfo.split("\\|");
        if(encryptSet.length > 2) {
            String[] encrypt = encryptSet[2].split(",");
            attributesDTO.setIsEncrypt(1);
            attributesDTO.setEncryptType(encrypt[0]);
            attributesDTO.setPrkEncrypt(DecodePrkEncrypt.getFromBase64(encrypt[1])); //publish.ini中已编码,loadFile会再编码
        } else {
            attributesDTO.setIsEncrypt(0);
        }
        return attributesDTO;
    }

    /**
     * Builds the endpoint URL as address, then the path, then .do, for example address +
     * RETRIEVE_VERSION_URL + .do.
     */
    private String url(String uri) {
        return getAddress() + uri + ".do";
    }

    /**
     * Does nothing offline, so records built from local data are never persisted. Otherwise it
     * writes publish.ini first, then the rollback copy with identical content, creating parent
     * folders as needed. An I/O failure becomes OccClientConfigException.
     */
    private void serializeToDisk() {
        if (isOfflineMode) {
            return ;
        }

        OutputStreamWriter publishOsw = null;
        FileOutputStream publishFos = null;
        OutputStreamWriter rollbackOsw = null;
        FileOutputStream rollbackFos = null;
        try {
            if(!poolPublishFile.getParentFile().exists()) {
                poolPublishFile.getParentFile().mkdirs();
            }
            publishOsw = new OutputStreamWriter(publishFos = new FileOutputStream(poolPublishFile), "UTF-8");
            poolPublishPro.store(publishOsw, "Copyright (c) Occ Client " + OccClientConstant.CLIENT_VERSION + " [for update]");

            if(!poolRollbackFileBak.getParentFile().exists()) {
                poolRollbackFileBak.getParentFile().mkdirs();
            }
            rollbackOsw = new OutputStreamWriter(rollbackFos = new FileOutputStream(poolRollbackFileBak), "UTF-8");
            poolPublishPro.store(rollbackOsw, "Copyright (c) Occ Client " + OccClientConstant.CLIENT_VERSION + " [for rollback]");
        } catch(IOException e) {
            throw new OccClientConfigException("Occ configuration files[pub/roll] write error,cause by " + e.getMessage(), e);
        } finally {
            close(publishOsw, rollbackOsw, publishFos, rollbackFos);
        }
    }

    /**
     * 获取特定的指定文件包,uri格式如：xxx/xxx.ini
     * @param fileUri
     * @return
     */
    public File getSpecificFile(String nsCode, String envCode, String pool, String fileUri,String secretKey) {
        // A one-off download into temp/specific using the caller's namespace, env, pool and secret
        // rather than the instance's. It never touches the publish records. isComm is always -1.
        OccConfigCriteriaClientDTO occDTO = new OccConfigCriteriaClientDTO();
        occDTO.setNsCode(nsCode);
        occDTO.setEnvCode(envCode);
        occDTO.setModule(pool);
        FileAttributesDTO avd = new FileAttributesDTO(fileUri);
        occDTO.setGroupPath(avd.getGroupPath());
        occDTO.setFileName(avd.getFileName());
        occDTO.setIsComm(-1);

        OccConfigDownloadDTO result = OccRequestService.getConfig(url(OccRequestURI.GET_CONFIG_URL), occDTO, _TEMP_DIR + File.separator + "specific", secretKey);
        ClientFileDto clientFileDto = new ClientFileDto();
        boolean isDecode = false;
        String fileContent = null;
        // Only an encrypted download sets the file and key on clientFileDto; an unencrypted one
        // leaves it empty for decodeVarFileContent.
        if(result.getEncryptType() != null && !"".equals(result.getEncryptType())) {
            isDecode = true;
            clientFileDto.setFile(result.getProFile());
            clientFileDto.setEncryptType(result.getEncryptType());
            clientFileDto.setPrkEncrypt(result.getPrkEncrypt());
            //文件解密
            fileContent = EncryptUtils.decodeFileContent(clientFileDto);
        }
        if(!isDecode){
            try {
                fileContent = FileUtils.readFileToString(result.getProFile(), "Utf-8");
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                throw new OccClientConfigException("read occConfig error , file name is :" + result.getProFile().getName());
            }
        }
        List<String> globalVarKeys = OccClientUtil.getGlobalVarKeys(fileContent,false);
        //文件值解密
        if(globalVarKeys.size() > 0){
            isDecode = true;
            fileContent = EncryptUtils.decodeVarFileContent(clientFileDto,fileContent);
        }

        //判断是否曾经解密下载过
        if(isDecode){

            // Decoded content goes to the JVM temp folder under the downloaded file's name. An
            // existing file there with identical content is reused without being rewritten.
            File file = new File(System.getProperty("java.io.tmpdir"), result.getProFile().getName());
            try {
                if(file.exists()){
                    String fileToString = FileUtils.readFileToString(file, "UTF-8");
                    if(fileContent.equals(fileToString)) {
                        clientFileDto.setFile(file);
                        return clientFileDto.getFile();
                    }
                }

            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
            OccClientUtil.decodeFileToTmpFIle(fileContent,file);
            clientFileDto.setFile(file);
        }else{
            //无需解密则直接返回
            clientFileDto.setFile(result.getProFile());
        }
        return clientFileDto.getFile();
    }
}
