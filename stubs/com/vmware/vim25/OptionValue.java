// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class OptionValue {
	private String key;
	private Object value;

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public Object getValue() { return value; }
	public void setValue(Object value) { this.value = value; }
}
