package com.selsario.vcp.services;

import com.selsario.intelliflashapi.entity.ifa.SubProjectUsageStat;
import com.selsario.intelliflashapi.entity.ifa.VMWareZebiDatastore;
import com.selsario.intelliflashapi.entity.spec.UnmapSpec;
import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.sql.SQLException;
import java.util.List;

public interface DatastoreService {

    Object retrieveDatastoreInfo(Object datastoreObject) throws InvalidPropertyFaultMsg, SQLException, RuntimeFaultFaultMsg;

    // Looks up the datastore name on the IFA by its URI
    String queryDsIFAByURI(String dsUri) throws SQLException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    Object provisionDatastore(String ifaId, String spec);

    Object deleteDatastore(String ifaId, String spec);

    Object queryDatastoreInfoObject(String ifaId, String spec);

    Object reconfigureDatastore(String ifaId, String spec);

    Object queryDatastoreSnapshot(String ifaId, String spec);

    Object createDatastoreSnapshot(String ifaId, String spec);

    Object rollbackToVMwareDatastoreSnapshot(String ifaId, String name, Object spec);

    Object cloneDatastoreFromSnapshot(String ifaId, String spec);

    Object deleteDatastoreSnapshot(String ifaId, String spec);

    Object getCurrentDatastoresOnZebi(String ifaId, String spec);

    SubProjectUsageStat getDSUsage(String ifaId, String spec);

    Object unmap(String ifaId, UnmapSpec spec);

    Object getClones(String ifaId, String spec);

    Object getRollbackImpact(String ifaId, String spec);

    Object getCloneListForSnapshots(String ifaId, String spec);

    Object updateUsageAlarm(String ifaId, String spec);

    Object deleteUsageAlarm(String ifaId, String spec);
    
    Object retrieveAlarmList(String ifaId, String specStr);
    
    String[] computeMountedHostName(Object ds, ArrayOfDatastoreHostMount hostMounts);

    void syncIFADSstoDB(List<VMWareZebiDatastore> list, String targetID);
}
