/*
 * Holds one host's name, config info, advanced settings, reboot flag and version as a plain record
 * with public fields.
 */
package com.selsario.vcp.model;

import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostConfigManager;

import java.util.HashMap;
import java.util.Map;

public class VMwareHostSystemInfo {
    /**
     * hostName and advancedConfigInfo start as an empty string and map, while the other fields
     * start null.
     */
    public String hostName = "";
    public HostConfigInfo configInfo;
    public Map<String, Object> advancedConfigInfo = new HashMap<String, Object>();
    public Boolean rebootRequired;
    public String hostVersion;

    // Transient, so it is left out of serialization
    public transient HostConfigManager configManager;
}
