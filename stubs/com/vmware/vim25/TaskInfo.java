// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

/**
 * Only state and result of vim25 TaskInfo.
 */
public class TaskInfo {
	private TaskInfoState state;
	private Object result;

	public TaskInfoState getState() { return state; }
	public void setState(TaskInfoState state) { this.state = state; }
	public Object getResult() { return result; }
	public void setResult(Object result) { this.result = result; }
}
