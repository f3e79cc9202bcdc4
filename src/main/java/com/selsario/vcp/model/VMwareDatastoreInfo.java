/*
 * Holds one datastore's vSphere info, summary and host mounts along with extra plugin fields, as a
 * behavior-free record whose public fields all start null.
 */
package com.selsario.vcp.model;

import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;

import java.util.List;

public class VMwareDatastoreInfo {
    public DatastoreInfo datastoreInfo;
    public DatastoreSummary datastoreSummary;
    public ArrayOfDatastoreHostMount hosts;
    public String intelliflash;
    public String selsarioDatasetPath;
    public Boolean selsarioSupportability;
    public List<String> siblingVirtualMachines;
}
