/*
 * Builds alarm URLs from a base value read lazily from the cross-cloud properties of the chae
 * namespace. The base is cached in a static volatile field behind double-checked locking on LOCK.
 * getMainAlarmUrl loads the base first, then returns it alone for a null uri, or with the uri
 * appended otherwise.
 */
package com.calvatro.cc.client.alarm;

import com.calvatro.cc.client.spring.OccPropertiesLoaderUtils;

import java.util.Properties;

public class ChaePlatConfiguration {

    private static volatile String MAIN_ALARM_URL;

    private static Object LOCK = new Object();

    public static String getMainAlarmUrl(String uri){
        loadMainAlarmUrl();
        if(uri == null){
            return MAIN_ALARM_URL;
        }else{
            return MAIN_ALARM_URL + uri;
        }
    }

    private static void loadMainAlarmUrl(){
        if(MAIN_ALARM_URL == null){
            synchronized (LOCK){
                if(MAIN_ALARM_URL == null){
                    Properties crossCloudProp = OccPropertiesLoaderUtils.getProperties("chae", "chae/chae-core/cross-cloud.properties");
                    // If the key is absent the field stays null, so every later call takes the
                    // lock and reads the properties again.
                    MAIN_ALARM_URL = crossCloudProp.getProperty("main_alarm_url");
                }
            }
        }
    }

}
