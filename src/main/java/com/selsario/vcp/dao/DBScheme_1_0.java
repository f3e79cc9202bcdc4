package com.selsario.vcp.dao;

/**
 * Database scheme 1.0
 */
public class DBScheme_1_0 {


    /**
     * Table of added IFAs with their connection data and status.
     */
    public static final String SELSARIO_INTELLIFLASH_DATA = "CREATE TABLE IF NOT EXISTS SELSARIO_INTELLIFLASH_DATA (\n"
            + "IP NVARCHAR(255) NOT NULL,\n"
            + "FQDN NVARCHAR(255),\n"
            + "DISPLAYNAME NVARCHAR(255),\n"
            + "NAME NVARCHAR(255) NOT NULL PRIMARY KEY ,\n"
            + "AUTHENTICATION NVARCHAR(255),\n"
            + "INTELLIFLASHVERSION NVARCHAR(255),\n"
            + "STATUS NVARCHAR(255),\n"
            + "RESERVEDINT1 int,\n"
            + "RESERVEDINT2 int,\n"
            + "RESERVEDSTR1 NVARCHAR(255),\n"
            + "RESERVEDSTR2 NVARCHAR(255),\n"
            + "LASTMODIFYTIME  datetime,\n"
            + "CREATETIME  datetime NOT NULL,\n"
            + "CERTPATH  NVARCHAR(255),\n"
            + "FCSUPPORT  BOOLEAN\n"
            + ");";


    /**
     * Datastore data of each IFA
     */
    public static final String SELSARIO_DATASTORE_DATA = "CREATE TABLE IF NOT EXISTS SELSARIO_DATASTORE_DATA (\n"
            + "  ID       INTEGER       NOT NULL AUTO_INCREMENT PRIMARY KEY,\n"
            + "  UID      NVARCHAR(255) NOT NULL,\n"
            + "  IFA     NVARCHAR(255),\n"
            + "  DATAPATH NVARCHAR(255),\n"
            + "  LASTMODIFYTIME datetime NOT NULL\n"
            + ");";

    /**
     * The floating IPs under each IFA
     */
    public static final String SELSARIO_NAS_FLOATING_IPS_LUT = "CREATE TABLE IF NOT EXISTS SELSARIO_NAS_FLOATING_IPS_LUT (\n"
            + "  FLOATINGIP NVARCHAR(60) NOT NULL,\n"
            + "  IFANAME NVARCHAR(255),\n"
            + "  RESOURCEGROUPNAME NVARCHAR(255),\n"
            + "  DESCRIPTION NVARCHAR(255),\n"
            + "  FAILOVERMODE NVARCHAR(40),\n"
            + "  NETMASK NVARCHAR(40),\n"
            + "  POOLNAME NVARCHAR(255),\n"
            + "  LASTMODIFYTIME datetime,\n"
            + "  PRIMARY KEY (FLOATINGIP, IFANAME),\n"
            + "  FOREIGN KEY (IFANAME)\n"
            + "  REFERENCES SELSARIO_INTELLIFLASH_DATA(NAME) ON DELETE CASCADE\n"
            + ");";

   /**
    * The LUID to DatasetPath mapping under each IFA
    */
    public static final String SELSARIO_SAN_LUID_LUT = "CREATE TABLE IF NOT EXISTS SELSARIO_SAN_LUID_LUT (\n"
            + "  LUID NVARCHAR(40) NOT NULL ,\n"
            + "  IFANAME NVARCHAR(255) NOT NULL,\n"
            + "  DATAPATH NVARCHAR(255),\n"
            + "  PROTOCOL NVARCHAR(10),\n"
            + "  LASTMODIFYTIME datetime,\n"
            + "  PRIMARY KEY (LUID, IFANAME,PROTOCOL),\n"
            + "  FOREIGN KEY (IFANAME)\n"
            + "  REFERENCES SELSARIO_INTELLIFLASH_DATA(NAME) ON DELETE CASCADE\n"
            + "\n"
            + ");";

     /*
     * The MountPoint to DatasetPath mapping under each IFA
     */
    public static final String SELSARIO_NAS_DATAPATH_LUT = "CREATE TABLE IF NOT EXISTS SELSARIO_NAS_DATAPATH_LUT (\n"
            + "  MOUNTPOINT NVARCHAR(255) NOT NULL,\n"
            + "  DATAPATH NVARCHAR(255) NOT NULL,\n"
            + "  IFANAME NVARCHAR(255) NOT NULL,\n"
            + "  PRIMARY KEY (MOUNTPOINT,IFANAME),\n"
            + "  FOREIGN KEY (IFANAME)\n"
            + "  REFERENCES SELSARIO_INTELLIFLASH_DATA(NAME) ON DELETE CASCADE\n"
            + ");";




     /**
     * Table to store the single vcenter credential
     */
    public static final String VCENTER_CREDENTIALS="CREATE TABLE IF NOT EXISTS VCENTER_CREDENTIALS (\n"
            + "  VCENTER_CREDENTIALS_ID TINYINT NOT NULL,\n"
            + "  USERNAME NVARCHAR(1024) NOT NULL,\n"
            + "  PASSWORD NVARCHAR(1024) NOT NULL,\n"
            + "  constraint VCENTER_CREDENTIALS_P unique(VCENTER_CREDENTIALS_ID),  \n"
            + "  constraint VCENTER_CREDENTIALS_C_ID check (VCENTER_CREDENTIALS_ID = 1)\n"
            + ");";
     
    /**
     *  To store VCP plugin options
     */
    public static final String SELSARIO_VCP_OPTIONS =
             "CREATE TABLE IF NOT EXISTS SELSARIO_VCP_OPTIONS (\n"
            +"  VCP_OPTION_NAME NVARCHAR(255) NOT NULL UNIQUE,\n"
            +"  VCP_OPTION_VALUE NVARCHAR(255) NOT NULL\n"
            +");";

}
