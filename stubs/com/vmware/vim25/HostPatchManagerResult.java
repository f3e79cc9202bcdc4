// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class HostPatchManagerResult {
	private String xmlResult;

	public String getXmlResult() { return xmlResult; }
	public void setXmlResult(String xmlResult) { this.xmlResult = xmlResult; }
}
