/*
 * Holds the schema 2.0 change: a SERVERTHUMBPRINT column added to SELSARIO_INTELLIFLASH_DATA, with
 * existing rows defaulting to 'ACCEPT'.
 */
package com.selsario.vcp.dao;

public class DBScheme_2_0 {

    public static final String DB_VERSION = "2.0";
    public static final String[] SELSARIO_INTELLIFLASH_DATA_NEW_COLUMNS = {"SERVERTHUMBPRINT"};
    public static final String SELSARIO_INTELLIFLASH_DATA_SQL = "ALTER TABLE SELSARIO_INTELLIFLASH_DATA  ADD SERVERTHUMBPRINT varchar(256) DEFAULT 'ACCEPT'";

}
