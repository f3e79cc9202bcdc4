// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * vim25's CustomizationSpecInfo also has changeVersion, which this stub lacks.
 */
public class CustomizationSpecInfo {
	private String name;
	private String description;
	private String type;
	private XMLGregorianCalendar lastUpdateTime;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public XMLGregorianCalendar getLastUpdateTime() { return lastUpdateTime; }
	public void setLastUpdateTime(XMLGregorianCalendar lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
}
