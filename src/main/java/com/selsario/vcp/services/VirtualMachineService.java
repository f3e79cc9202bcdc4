package com.selsario.vcp.services;

import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.sql.SQLException;

/*
 * Service to perform various virtual machine operations.
 */
public interface VirtualMachineService {

    /**
     * This method is used to perform hyper clone.
     */
    Object hyperClone(Object vmRef, String json);

    /**
     * This method is used to perform retrieve vmdata.
     */
    Object retrieveVMInfo(Object vmRef) throws Exception;

    /**
     * This method is used to delete clones.
     */
    Object deleteClones(Object vmRef);

    /**
     * This method is used to power-off clones.
     */
    Object powerOffClones(Object vmRef) throws SQLException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    /**
     * This method is used to power on clones.
     */
    Object powerOnClones(Object vmRef);

    /**
     * Returns the default stag count used for hyper clone, as a value ready to send to the caller.
     */
    Object getDefaultHyperCloneStagCount();
}
