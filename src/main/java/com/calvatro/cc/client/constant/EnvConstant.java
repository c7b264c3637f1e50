/*
 * Names of the deployment environments as plain string constants.
 */
package com.calvatro.cc.client.constant;

import java.io.Serializable;

public class EnvConstant implements Serializable{

    public static final String DEV = "dev";
    public static final String BRANCH = "branch";
    public static final String TRUNK = "trunk";
    public static final String STRESS = "stress";
    public static final String STG = "stg";
    public static final String PROD = "prod";


    /**
     * Kept for existing references but marked deprecated.
     */
    @Deprecated
    public static final String UAT = "uat";

    
}
