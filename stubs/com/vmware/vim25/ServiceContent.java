// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

/**
 * Holds only seven of vim25's ServiceContent references; about, userDirectory and the others are
 * absent.
 */
public class ServiceContent {
	private ManagedObjectReference rootFolder;
	private ManagedObjectReference propertyCollector;
	private ManagedObjectReference viewManager;
	private ManagedObjectReference searchIndex;
	private ManagedObjectReference customizationSpecManager;
	private ManagedObjectReference authorizationManager;
	private ManagedObjectReference sessionManager;

	public ManagedObjectReference getRootFolder() { return rootFolder; }
	public void setRootFolder(ManagedObjectReference rootFolder) { this.rootFolder = rootFolder; }
	public ManagedObjectReference getPropertyCollector() { return propertyCollector; }
	public void setPropertyCollector(ManagedObjectReference propertyCollector) { this.propertyCollector = propertyCollector; }
	public ManagedObjectReference getViewManager() { return viewManager; }
	public void setViewManager(ManagedObjectReference viewManager) { this.viewManager = viewManager; }
	public ManagedObjectReference getSearchIndex() { return searchIndex; }
	public void setSearchIndex(ManagedObjectReference searchIndex) { this.searchIndex = searchIndex; }
	public ManagedObjectReference getCustomizationSpecManager() { return customizationSpecManager; }
	public void setCustomizationSpecManager(ManagedObjectReference customizationSpecManager) { this.customizationSpecManager = customizationSpecManager; }
	public ManagedObjectReference getAuthorizationManager() { return authorizationManager; }
	public void setAuthorizationManager(ManagedObjectReference authorizationManager) { this.authorizationManager = authorizationManager; }
	public ManagedObjectReference getSessionManager() { return sessionManager; }
	public void setSessionManager(ManagedObjectReference sessionManager) { this.sessionManager = sessionManager; }
}
