/*
 * Sends alarm reports about altered files for a pool in the background: alarm queues a task on one
 * lazily created single-thread executor, and that task builds a request DTO with namespace,
 * environment, local IP, pool, timestamp and a joined file list, then sends it to the alarm URL
 * through HttpUtil. Errors are logged and never reach the caller.
 */
package com.calvatro.cc.client.alarm;

import com.calvatro.cc.client.spring.OccPropertiesLoaderUtils;
import com.calvatro.cc.client.util.IpUtil;
import com.calvatro.swift.comm.util.http.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorMD5AlarmPool {
    
    private static Logger logger = LoggerFactory.getLogger(ErrorMD5AlarmPool.class);
    
    /**
     * Shared by every alarm call, so reports go out one at a time in the order they were queued;
     * volatile makes the double-checked read in getExecutor see a fully built executor.
     */
    private static volatile ExecutorService EXECUTOR;

    /**
     * Returns at once; the files set is read later on the worker thread, so changes made to it
     * before the task runs appear in the message.
     */
    public static void alarm(final String pool, final Set<String> files){
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    privateAlarm(pool,files);
                } catch (Exception e) {
                    logger.error(e.getMessage(),e);
                } 
            }
            

            private void privateAlarm(String pool,Set<String> files){
                String alarmUrl = ChaePlatConfiguration.getMainAlarmUrl("/ody/swift/chae/alarm/aeroTamper");
                try {
                    // The DTO is built inside this try, so errors from makeRequestDTO, such as the
                    // empty-set case in getMsg, are logged here as well.
                    HttpUtil.send(alarmUrl, makeRequestDTO(pool, files));
                } catch (Exception e) {
                    logger.error(e.getMessage(),e);
                }
            }
            
            private RequestDataDTO makeRequestDTO(String pool,Set<String> files){
                RequestDataDTO dto = new RequestDataDTO();
                dto.setNsCode(OccPropertiesLoaderUtils.getNamespace());
                dto.setEnvCode(OccPropertiesLoaderUtils.getEnv());
                dto.setIp(IpUtil.getLocalIpByCache());
                dto.setPool(pool);
                dto.setAction("篡改配置文件");
                // The timestamp is taken when the task runs, which can be later than the alarm
                // call if earlier tasks are still queued.
                dto.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                dto.setMsg(getMsg(files));
                return dto;
            }
            
            private String getMsg(Set<String> files){
                StringBuilder sb = new StringBuilder();
                for(String file : files){
                    sb.append(",").append(file);
                }
                // For files {a, b} the builder holds ",a,b"; dropping the first character and
                // adding the prefix gives prefix + "a,b". An empty set leaves nothing to delete,
                // so deleteCharAt throws.
                return sb.deleteCharAt(0).insert(0, "被篡改文件:").toString();
            }
            
        });
    }

    private static ExecutorService getExecutor(){
        // The first check skips locking once the executor exists, and the second, under the class
        // lock, stops two threads from each creating one.
        if(EXECUTOR == null){
            synchronized (ErrorMD5AlarmPool.class){
                if(EXECUTOR == null){
                    EXECUTOR = Executors.newSingleThreadExecutor();
                }
            }
        }
        return EXECUTOR;
    }
    
}
