// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * vim25's CustomizationSpec also has nicSettingMap, which this stub lacks.
 */
public class CustomizationSpec {
	private CustomizationOptions options;
	private CustomizationIdentitySettings identity;
	private CustomizationGlobalIPSettings globalIPSettings;
	private List<Byte> encryptionKey;

	public CustomizationOptions getOptions() { return options; }
	public void setOptions(CustomizationOptions options) { this.options = options; }
	public CustomizationIdentitySettings getIdentity() { return identity; }
	public void setIdentity(CustomizationIdentitySettings identity) { this.identity = identity; }
	public CustomizationGlobalIPSettings getGlobalIPSettings() { return globalIPSettings; }
	public void setGlobalIPSettings(CustomizationGlobalIPSettings globalIPSettings) { this.globalIPSettings = globalIPSettings; }
	public List<Byte> getEncryptionKey() { if (encryptionKey == null) encryptionKey = new ArrayList<>(); return encryptionKey; }
}
