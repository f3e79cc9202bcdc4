/*
 * Runs virtual machine operations for a VM reference by calling the privilege checker with the
 * operation's privilege constant and then delegating to VirtualMachineDataAdapter. Clone, delete,
 * power-off and power-on each allocate an op context for the VM before the adapter call and free
 * it in a finally block, even when allocation failed and the context is null. Info lookup and the
 * stagger count use no op context. The adapter is set only by the one-argument constructor.
 */
package com.selsario.vcp.services;

import com.selsario.vcp.adapter.VirtualMachineDataAdapter;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.VMOperationResult;
import com.selsario.vcp.model.VcpOperation;
import com.selsario.vcp.model.VirtualMachineInfo;
import com.selsario.vcp.util.Constants;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vise.data.query.PropertyValue;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;

public class VirtualMachineServiceImpl extends  SelsarioServiceBase implements VirtualMachineService{
	
	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private VirtualMachineDataAdapter _vmAdapter;
	
	@Autowired
	private SelsarioPrivilegeChecker selsarioPrivilegeChecker;

	public VirtualMachineServiceImpl(VirtualMachineDataAdapter dataAdapter) {
		this._vmAdapter = dataAdapter;
	}

	public VirtualMachineServiceImpl() {
	}

	/*
	 * This method is used to perform hyper clone.
	 */
	@Override
	public Object hyperClone(Object vmRef, String json) {
		// The privilege check runs before any context is allocated. Any exception from allocation
		// or cloning is logged and rethrown as a VCPException carrying the cause's details.
		selsarioPrivilegeChecker.hasPermission(vmRef, Constants.PRIVILEGE_VM_HYPERCLONE);
		VcpOperation opCtx = null;
		Object result = new VMOperationResult();
		try {
			opCtx = _vmAdapter.allocateOpContext (vmRef);
			result = _vmAdapter.cloneVM (vmRef, json);
		} catch (Exception e) {
			_logger.error("HyperClone failed", e);
			throw new VCPException(VCPException.getMessageWDetails("Hyper clone failed.", e), e);
		} finally {
			_vmAdapter.freeOpContext (opCtx);
		}
		return result;
	}
	
	@Override
	public Object getDefaultHyperCloneStagCount() {
		// Builds the JSON by hand with the value quoted, so a count of 5 gives { "stagCount" :
		// "5"}.
		String result=String.format("{ \"stagCount\" : \"%s\"}",_vmAdapter.getStagCount());
		return result;
	}

	/*
	 * This method is used to perform retrieve vmdata.
	 */
	@Override
	public Object retrieveVMInfo (Object vmRef) throws Exception {
		// Returns an empty VirtualMachineInfo when the adapter's property name is not
		// VMDATA_PROPERTY. Otherwise the value is cast to VirtualMachineInfo.
		selsarioPrivilegeChecker.hasPermission(vmRef, Constants.PRIVILEGE_VM_LIST);
		VirtualMachineInfo res = new VirtualMachineInfo();
		PropertyValue spec =  _vmAdapter.getVmDataProperties(vmRef);
		if (spec.propertyName.equals(VirtualMachineDataAdapter.VMDATA_PROPERTY)) {
			res = (VirtualMachineInfo) spec.value;
		}
		
		return res;
	}

	/*
	 * This method is used to delete clones.
	 */
	@Override
	public Object deleteClones (Object vmRef) {
		// Same pattern as hyperClone: failures are logged and wrapped in a VCPException with
		// details.
		selsarioPrivilegeChecker.hasPermission(vmRef, Constants.PRIVILEGE_VM_DELETECLONES);
		VcpOperation opCtx = null;
		Object result = new VMOperationResult();
		try {
			opCtx = _vmAdapter.allocateOpContext (vmRef);
			result = _vmAdapter.deleteVM (vmRef);
		} catch (Exception e) {
			_logger.error("VM delete failed", e);
			throw new VCPException(VCPException.getMessageWDetails("VM delete failed.", e), e);
		} finally {
			_vmAdapter.freeOpContext (opCtx);
		}
		return result;
	}
	
	/*
	 * This method is used to power off the clones.
	 */
	@Override
	public Object powerOffClones (Object vmRef) throws SQLException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {		
		// There is no catch block, so the declared checked exceptions and any runtime exception
		// reach the caller unwrapped once the context is freed.
		selsarioPrivilegeChecker.hasPermission(vmRef, Constants.PRIVILEGE_VM_POWEROFFCLONES);
		VcpOperation opCtx = null;
		Object result = new VMOperationResult();
		try {
			opCtx = _vmAdapter.allocateOpContext (vmRef);
			result = _vmAdapter.powerOffVM (vmRef);
		} finally {
			_vmAdapter.freeOpContext (opCtx);
		}
		return result;
	}
	
	/*
	 * This method is used to power on the clones.
	 */
	@Override
	public Object powerOnClones (Object vmRef) {
		// There is no catch block here either; unchecked exceptions from the adapter propagate as
		// they are after the context is freed.
		selsarioPrivilegeChecker.hasPermission(vmRef, Constants.PRIVILEGE_VM_POWERONCLONES);
		VcpOperation opCtx = null;
		Object result = new VMOperationResult();
		try {
			opCtx = _vmAdapter.allocateOpContext (vmRef);
			result = _vmAdapter.powerOnVM (vmRef);
		} finally {
			_vmAdapter.freeOpContext (opCtx);
		}
		return result;
	}
	
}
