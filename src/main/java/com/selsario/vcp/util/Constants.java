/*
 * Holds shared status message strings, hierarchical privilege identifiers and one enum of option
 * names with default values. Each privilege identifier is built by dotted concatenation from a
 * single root, so every identifier starts with the same prefix.
 */
package com.selsario.vcp.util;

/**
 * Defines all key constants.
 */

public class Constants {
    /**
     * Fixed status messages. Code that compares against them must use the exact text, including
     * case and spacing.
     */
    public static final String GOOD = "Good";
    public static final String INVALID_CRED = "Invalid Credentials";
    public static final String HOST_NOT_REACHABLE = "Not Reachable";
    public static final String FAILED = "Failed to update array information";
    public static final String FAILED_CERTIFICATE = "Certificate error: Unable to connect";
    public static final String NO_VC_CREDENTIALS = "vCenter not registered on array";

    //Privileges
    public static final String PRIVILEGE_ROOT = "IntelliFlash";

    /**
     * Each group prefix appends a segment to the root, and each action appends another. For
     * example, PRIVILEGE_IFA_LIST evaluates to "IntelliFlash.IFA.List". Because all parts are
     * constants, each identifier is a compile-time constant.
     */
    public static final String PRIVILEGE_IFA = PRIVILEGE_ROOT + ".IFA";
    public static final String PRIVILEGE_IFA_LIST = PRIVILEGE_IFA + ".List";
    public static final String PRIVILEGE_IFA_ADD = PRIVILEGE_IFA + ".Add";
    public static final String PRIVILEGE_IFA_REMOVE = PRIVILEGE_IFA + ".Remove";

    /**
     * The datastore group follows the same root-plus-segment pattern. Renaming this segment
     * changes every DS action identifier below it.
     */
    public static final String PRIVILEGE_DS = PRIVILEGE_ROOT + ".DS";
    public static final String PRIVILEGE_DS_LIST = PRIVILEGE_DS + ".List";
    public static final String PRIVILEGE_DS_ADD = PRIVILEGE_DS + ".Add";
    public static final String PRIVILEGE_DS_REMOVE = PRIVILEGE_DS + ".Remove";
    public static final String PRIVILEGE_DS_CONFIGURE = PRIVILEGE_DS + ".Configure";
    public static final String PRIVILEGE_DS_CLONE = PRIVILEGE_DS + ".Clone";
    public static final String PRIVILEGE_DS_ADDSNAPSHOT = PRIVILEGE_DS + ".AddSnapshot";
    public static final String PRIVILEGE_DS_REMOVESNAPSHOT = PRIVILEGE_DS + ".RemoveSnapshot";
    public static final String PRIVILEGE_DS_ROLLBACK = PRIVILEGE_DS + ".Rollback";

    public static final String PRIVILEGE_VM = PRIVILEGE_ROOT + ".VM";
    public static final String PRIVILEGE_VM_LIST = PRIVILEGE_VM + ".List";
    public static final String PRIVILEGE_VM_POWERONCLONES = PRIVILEGE_VM + ".PowerOnClones";
    public static final String PRIVILEGE_VM_POWEROFFCLONES = PRIVILEGE_VM + ".PowerOffClones";
    public static final String PRIVILEGE_VM_HYPERCLONE = PRIVILEGE_VM + ".HyperClone";
    public static final String PRIVILEGE_VM_DELETECLONES = PRIVILEGE_VM + ".DeleteClones";

    /**
     * Host actions nest under "IntelliFlash.Host". PRIVILEGE_HOST_REBOOT evaluates to
     * "IntelliFlash.Host.Reboot".
     */
    public static final String PRIVILEGE_HOST = PRIVILEGE_ROOT + ".Host";
    public static final String PRIVILEGE_HOST_LIST = PRIVILEGE_HOST + ".List";
    public static final String PRIVILEGE_HOST_SETOPTIONS = PRIVILEGE_HOST + ".SetOptions";
    public static final String PRIVILEGE_HOST_SETPSP = PRIVILEGE_HOST + ".SetPSP";
    public static final String PRIVILEGE_HOST_SETSATP = PRIVILEGE_HOST + ".SetSATP";
    public static final String PRIVILEGE_HOST_SETVAAI = PRIVILEGE_HOST + ".SetVAAI";
    public static final String PRIVILEGE_HOST_REBOOT = PRIVILEGE_HOST + ".Reboot";

    //Defined values for VCPOptions
    public static enum VCPOption {
        /**
         * The option name string matches the constant's own name. The default value is kept as
         * text ("1"), not as a number or boolean.
         */
        IS_FIRST_TIME("IS_FIRST_TIME", "1");

        String optionName;
        String defaultValue;

        /**
         * Both values are fixed per constant when the enum is initialised. Neither getter derives
         * or transforms them.
         */
        VCPOption(String optionName, String defaultValue) {
            this.optionName = optionName;
            this.defaultValue = defaultValue;
        }

        public String getOptionName() {
            return optionName;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }

}
