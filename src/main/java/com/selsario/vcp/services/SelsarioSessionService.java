package com.selsario.vcp.services;

import com.selsario.intelliflashapi.entity.spec.VCenterInfo;
import com.selsario.vcp.model.VCenterSession;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.util.List;

/**
 * Selsario VCP session interface. All VCP data related to vCenter can be found within this interface.
 *
 */
public interface SelsarioSessionService {
	/**
	 * @return user session service
	 */
	public UserSessionService getUserSessionService();

	/**
	 * @return user session
	 */
	public UserSession getUserSession();
	
	/**
	 * @return current service IP
	 */
	@Deprecated
	public String getCurrentServiceIP();
	
	/**
	 * @return current service GUID
	 */
	@Deprecated
	public String getCurrentServerGuid();
	
	public String CreateCustomSpecForCredential();

	/**
	 * No contract is declared here for cleanOnly, specName or the returned key. Check the
	 * implementation before relying on null or empty results.
	 */
	public String GetCustomSpecEncryptionKey(boolean cleanOnly,String specName);

	/**
	 * Store current VC credentials
	 */
	public boolean storeVcenterCredentials(String encryptedCreds);
	
	/**
	 * Clear current VC credentials
	 */
	public boolean clearVcenterCredentials();
	
	/**
	 * @return is current VCP plugin first time to run
	 */
	public boolean isFirstTimeVCPRun();
	
	/**
	 * Stores VCP plugin run has completed. 
	 */
	public boolean setFirstRunComplete();
	
	/**
	 * @param guid vcenter server guid
	 * @return IP of the vcenter server with the given guid
	 */
	public String findVcServerIP(String guid);

	/**
	 * @return vcenter server guid list
	 */
	public List<String> getVcServerGuids();
	
	/**
	 * @return vcenter server info
	 */
	public ServerInfo[] getServerInfos();
	
	/**
	 * @return vcenter sessions
	 */
	public VCenterSession[] getVCenterSessions();

	/**
	 * @return current vcenter array
	 */
	public List<VCenterInfo> getCurrentServers();
	
	/**
	 * Construct current VCP request managedobjectreference.
	 */
	ManagedObjectReference constructMOR(Object entry);
}
