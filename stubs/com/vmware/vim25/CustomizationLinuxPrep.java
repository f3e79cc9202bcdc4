// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class CustomizationLinuxPrep extends CustomizationIdentitySettings {
	private String domain;
	private Boolean hwClockUTC;
	private String timeZone;
	private CustomizationName hostName;

	public String getDomain() { return domain; }
	public void setDomain(String domain) { this.domain = domain; }
	public Boolean isHwClockUTC() { return hwClockUTC; }
	public void setHwClockUTC(Boolean hwClockUTC) { this.hwClockUTC = hwClockUTC; }
	public String getTimeZone() { return timeZone; }
	public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
	public CustomizationName getHostName() { return hostName; }
	public void setHostName(CustomizationName hostName) { this.hostName = hostName; }
}
