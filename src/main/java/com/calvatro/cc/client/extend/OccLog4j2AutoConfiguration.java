/*
 * Points Log4j 2 at a configuration file and then hands that file to a single background watchdog.
 * appointLog4j2Conf takes an explicit uri, and initLog4j2 takes a client file DTO only while
 * IS_INIT is false, using double-checked locking on the class. Both reconfigure at once, schedule
 * the watchdog and set IS_INIT, so once either has run initLog4j2 does nothing. Encrypted files
 * are first moved to a temp file through EncryptUtils, and the reconfiguration uses that copy.
 */
package com.calvatro.cc.client.extend;

import com.calvatro.cc.client.extend.log4j.watchdog.OccFileWatchdog;
import com.calvatro.cc.client.spring.OccPropertiesLoaderUtils;
import com.calvatro.cc.client.util.EncryptUtils;
import com.calvatro.cc.model.dto.ClientFileDto;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.util.StringUtils;

public class OccLog4j2AutoConfiguration {

    private static final String[] LOG4J2_NAMES = {"log4j2.xml","log4j2.yaml","log4j2.yml","log4j2.json","log4j2.jsn"};

    /**
     * A daemon timer, so pending watchdog tasks never keep the JVM alive.
     */
    private static volatile Timer _TIMER = new Timer(true);
    
    private static volatile boolean IS_INIT = false;

    public static void appointLog4j2Conf(String uri){
        // A null or empty uri leaves logging untouched and IS_INIT false.
        if(uri == null || "".equals(uri)){
             return;
        }
        
        File file = OccPropertiesLoaderUtils.getFile("", uri);
        reConf(file);
        
        startWatchDog(uri,file);
        
        IS_INIT = true;
    }
    
    public static void initLog4j2(ClientFileDto dto,String uri){
        if(!IS_INIT){
            synchronized (OccLog4j2AutoConfiguration.class){
                if(!IS_INIT){
                    firstInit(dto,uri);
                }
            }
        }
    }

    /**
     * 第一次加载log4j2配置文件,加密文件先解密到临时文件
     *
     * @param dto log4j2 client file dto
     */
    private static void firstInit(ClientFileDto dto,String uri){
        if(dto == null){
            return;
        }

        File actionFile = dto.getFile();

        // Only files named exactly as one of LOG4J2_NAMES count. Any other name returns without
        // setting IS_INIT, so a later call may try again.
        if(!isLog4j2Conf(actionFile)){
            return;
        }
        
        if (!StringUtils.isEmpty(dto.getEncryptType())) {
            actionFile = EncryptUtils.getFileMoveToTempFile(dto).getFile();
        }
        
        reConf(actionFile);

        startWatchDog(uri,actionFile);
        
        IS_INIT = true;
    }

    private static boolean isLog4j2Conf(File file){
        String fileName = file.getName();
        for(String name : LOG4J2_NAMES){
            if(name.equals(fileName)){
                return true;
            }
        }
        return false;
    }

    public static void reConf(File file){
        // The cast requires log4j-core as the Log4j implementation. Setting the location and then
        // calling reconfigure makes the context load the new file.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.setConfigLocation(file.toURI());
        //重新加载配置
        context.reconfigure();
    }
    
    /**
     * True only if main is a strict ancestor of sub, found by walking parent paths. For example,
     * /cfg/local/app/log4j2.xml under /cfg/local gives true, while sub equal to main gives false.
     * File.equals compares the paths as written, so relative and absolute forms never match.
     */
    public static boolean isAssignableFrom(File sub,File main){
        File upFile = sub;
        while((upFile = upFile.getParentFile()) != null){
            if(upFile.equals(main)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Runs once, 60 seconds later, on the shared timer. It re-targets the singleton watchdog
     * through build and starts the thread only if it is not already running.
     */
    public static void startWatchDog(final String uri,final File file){
        _TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                OccFileWatchdog dog = OccFileWatchdog.getInstance().build(uri,file);
                if(!dog.isAlive()){
                    dog.start();
                }
            }
        }, 60 * 1000);
    }
}
