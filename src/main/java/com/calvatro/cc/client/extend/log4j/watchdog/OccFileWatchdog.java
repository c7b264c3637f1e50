/*
 * Polls for changes to one Log4j 2 configuration that may exist as a local, decoded or snapshot
 * copy, and reconfigures logging from whichever copy takes precedence. A single daemon thread
 * instance is shared. build must run before start to set the uri and the three candidate files,
 * and build itself runs one check immediately. The run loop then sleeps delay milliseconds, calls
 * OccPropertiesLoaderUtils.getFile for the uri and checks again, until a SecurityException while
 * probing a file sets interrupted. The last-modified fields and isLastLocal carry state between
 * checks.
 */
package com.calvatro.cc.client.extend.log4j.watchdog;

import com.calvatro.cc.client.constant.OccClientConstant;
import com.calvatro.cc.client.exception.OccClientConfigException;
import com.calvatro.cc.client.extend.OccLog4j2AutoConfiguration;
import com.calvatro.cc.client.spring.OccPropertiesLoaderUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OccFileWatchdog extends Thread {

    final static Logger logger = LoggerFactory.getLogger(OccFileWatchdog.class);

    static volatile OccFileWatchdog occFileWatchdog;

    public static final long DEFAULT_DELAY = 60000;

    protected long delay = DEFAULT_DELAY;

    String uri;

    /**
     * When false, the next check applies the local copy even if its timestamp is unchanged.
     */
    boolean isLastLocal;

    File snapshotFile;
    /**
     * Zero means not yet loaded, so the first existing copy with a positive timestamp always
     * triggers a reload.
     */
    long snapshotLastModif = 0;

    File localFile;
    long localLastModif = 0;

    File decodeFile;
    long decodeLastModif = 0;

    /**
     * Limits the missing-snapshot debug message to once, until some copy loads again.
     */
    boolean warnedAlready = false;
    /**
     * Set only by checkFileExits on a SecurityException. It ends the run loop and is separate from
     * Thread interruption.
     */
    boolean interrupted = false;

    private OccFileWatchdog() {
        super("OccFileWatchdog");
        setDaemon(true);
    }

    public static OccFileWatchdog getInstance(){

        if(occFileWatchdog == null) {
            synchronized (OccFileWatchdog.class) {
                if(occFileWatchdog == null){
                    occFileWatchdog = new OccFileWatchdog();
                }
            }
        }

        return occFileWatchdog;
    }

    /**
     * Classifies log4jFile by the base directory it lies under, checked in the order local,
     * snapshot, decode, temp. The matching slot takes the file itself, and the other slots get uri
     * resolved under their base directories. For example, with base /cfg and uri app/log4j2.xml,
     * the file /cfg/snapshot/app/log4j2.xml becomes snapshotFile, and localFile becomes
     * /cfg/local/app/log4j2.xml.
     */
    public OccFileWatchdog build(String uri,File log4jFile) {
        this.uri = uri;

        if (OccLog4j2AutoConfiguration.isAssignableFrom(log4jFile, OccClientConstant.LOCAL_FILE)) {
            localFile = log4jFile;
            snapshotFile = new File(OccClientConstant.SNAPSHOT_FILE, uri);
            decodeFile = new File(OccClientConstant.DECODE_FILE, uri);
            isLastLocal = true;
        } else if (OccLog4j2AutoConfiguration.isAssignableFrom(log4jFile, OccClientConstant.SNAPSHOT_FILE)) {
            localFile = new File(OccClientConstant.LOCAL_FILE, uri);
            snapshotFile = log4jFile;
            decodeFile = new File(OccClientConstant.DECODE_FILE, uri);
            isLastLocal = false;
        } else if(OccLog4j2AutoConfiguration.isAssignableFrom(log4jFile, OccClientConstant.DECODE_FILE)){
            localFile = new File(OccClientConstant.LOCAL_FILE, uri);
            snapshotFile = new File(OccClientConstant.SNAPSHOT_FILE, uri);
            decodeFile = log4jFile;
            isLastLocal = false;
        } else if(OccLog4j2AutoConfiguration.isAssignableFrom(log4jFile,OccClientConstant.TEMP_FILE)) {
            localFile = new File(OccClientConstant.LOCAL_FILE, uri);
            snapshotFile = new File(OccClientConstant.SNAPSHOT_FILE, uri);
            decodeFile = new File(OccClientConstant.DECODE_FILE, uri);
            isLastLocal = true;
        } else {
            // Outside every known directory the file is still applied once, and then the exception
            // stops the watchdog from being set up for it.
            doOnChange(log4jFile);
            logger.warn("The path '{}' does not match the following 3 items,ignore OccWatchDog:\n\t{}\n\t{}\n\t{}", log4jFile.getAbsolutePath(), OccClientConstant.LOCAL_FILE.getAbsolutePath(), OccClientConstant.SNAPSHOT_FILE.getAbsolutePath(),OccClientConstant.TEMP_FILE.getAbsolutePath());
            throw new OccClientConfigException("ignore OccWatchDog");
        }

        // Applies the highest-precedence existing copy right away, which may be a different file
        // than log4jFile.
        checkAndConfigure();

        return this;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    // local file takes precedence over the decoded file, which takes precedence over the snapshot
    private void checkAndConfigure() {

        // A null result means the existence check was denied. The whole check is abandoned, and
        // interrupted is already set.
        Boolean fileExists = checkFileExits(localFile);
        if(fileExists == null) return;

        if(fileExists) {

            long l = localFile.lastModified();

            // For example, with localLastModif at 1000 and the file still at 1000 the check skips.
            // If the previous load came from the decoded or snapshot copy, the local copy is
            // applied again so it regains precedence.
            if ((l > localLastModif )|| !isLastLocal) {
                localLastModif = l;
                doOnChange(localFile);
                warnedAlready = false;
                isLastLocal = true;
            }

        } else {

            fileExists = checkFileExits(decodeFile);
            if(fileExists == null) return;

            if(fileExists){
                long l = decodeFile.lastModified();

                // The decoded and snapshot copies reload only when their timestamp is newer than
                // the one recorded at their last load.
                if(l > decodeLastModif){
                    decodeLastModif = l;
                    doOnChange(decodeFile);
                    warnedAlready = false;
                    isLastLocal = false;
                }
            } else {
                fileExists = checkFileExits(snapshotFile);
                if (fileExists == null) return;

                if (fileExists) {

                    long l = snapshotFile.lastModified();

                    if (l > snapshotLastModif) {
                        snapshotLastModif = l;
                        doOnChange(snapshotFile);
                        warnedAlready = false;
                        isLastLocal = false;
                    }

                } else if (!warnedAlready) {
                    logger.debug("[" + snapshotFile.getAbsolutePath() + "] does not exist.");
                    warnedAlready = true;
                }
            }
        }
    }

    /**
     * Returns Boolean so that null can signal a SecurityException, distinct from true and false.
     */
    private Boolean checkFileExits(File file){
        try {
            return file.exists();
        } catch (SecurityException e) {
            logger.warn("Was not allowed to read check file existance, file:["
                    + file.getAbsolutePath() + "].");
            interrupted = true; 
            return null;
        }
    }

    /**
     * An overridable hook. The default points Log4j at the file and reloads it through reConf.
     */
    protected void doOnChange(File file) {
        OccLog4j2AutoConfiguration.reConf(file);
        logger.info("OCCFileWatchdog found new files '{}', reload successful.",file.getAbsolutePath());
    }

    @Override
    public void run() {
        
        // Each cycle sleeps first, so the first poll comes delay milliseconds after start. An
        // InterruptedException only cuts the sleep short and does not stop the loop.
        while(!interrupted) {
            try {
                Thread.sleep(delay);
            } catch(InterruptedException e) {
                // no interruption expected
            }
            checkUpdateFile();
            checkAndConfigure();
        }
    }

    private void checkUpdateFile(){
        // The returned file is discarded, so only effects of the call itself matter here.
        OccPropertiesLoaderUtils.getFile("",uri);
    }
}
