/*
 * Collects the string keys that name plugin property data for hosts, datastores and virtual
 * machines. The class holds only constants and has no behavior.
 */
package com.selsario.vcp.model;

public class VcpProperty {
    public static final String IFLASH_PROPERTY_HOSTDATA = "intelliflash:hostData";
    public static final String IFLASH_PROPERTY_DSDATA = "intelliflash:dsData";
    public static final String IFLASH_PROPERTY_VMDATA = "intelliflash:vmData";
    public static final String IFLASH_PROPERTY_SUPPORTED = "intelliflash:supported";
    public static final String IFLASH_PROPERTY_DATASETPATH = "intelliflash:datasetpath";
    public static final String IFLASH_PROPERTY_HOSTIFA = "intelliflash:ifa";
    public static final String IFLASH_PROPERTY_MINDATA = "intelliflash:mindata";
    public static final String IFLASH_PROPERTY_VMANALYTICS = "intelliflash:vmAnalytics";

    /**
     * Unlike every other key here, this one has no "intelliflash:" prefix.
     */
    public static final String IFLASH_PROPERTY_HOST_VMKERNEL_IPS = "hostVMKernelIPs";
}
