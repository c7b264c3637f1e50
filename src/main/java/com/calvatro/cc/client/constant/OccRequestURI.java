/*
 * Holds two request paths of the config service, each starting with a slash.
 */
package com.calvatro.cc.client.constant;

public class OccRequestURI {

    public static final String RETRIEVE_VERSION_URL = "/ody/swift/aero/retrieveVersionNew";

    public static final String GET_CONFIG_URL = "/ody/swift/aero/getConfigNew";


}
