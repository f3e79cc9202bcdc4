// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

/**
 * Omits name, url and accessible, which vim25 has.
 */
public class DatastoreSummary {
	private String type;
	private long capacity;
	private long freeSpace;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public long getCapacity() { return capacity; }
	public void setCapacity(long capacity) { this.capacity = capacity; }
	public long getFreeSpace() { return freeSpace; }
	public void setFreeSpace(long freeSpace) { this.freeSpace = freeSpace; }
}
