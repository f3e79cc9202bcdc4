package com.selsario.vcp.adapter;

import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;

import java.util.Map;

/** 
 * This class takes a property filter and looks for a change in the task state.
 * Once the condition is satisfied, 
 * i.e. the info property has reached a final state, the listener reports
 * the operation as completed.
 */
public class RebootHostListener implements IPropertyUpdateListener {

	private long timeoutMs = 0;
	
	public RebootHostListener(long timeoutMsIn)
	{
		timeoutMs = timeoutMsIn;
	}
	
	/**
	 * Returns true once the elapsed time exceeds the timeout.
	 */
	@Override
	public boolean isTimeoutExhausted(long elapsedTimeMs)
	{
		// Uses strictly greater, so an elapsed time equal to the timeout is not yet exhausted. A
		// timeout of 0 expires after any positive elapsed time.
		return (elapsedTimeMs > timeoutMs);
	}

	@Override
	public boolean isComplete(Map<String, Object> currentProperties, String[] findPropertiesIn, String version)
	{
	    // Only a TaskInfo under "info" in SUCCESS or ERROR counts as complete, so callers must
	    // check the state themselves. Missing, null or non-TaskInfo values return false, and
	    // version is ignored.
	    boolean reachedAnExpectedValue = false;
	    Object obj = null;
	    
	    // Lookup each property name in the Map to find it. Here, it looks for "info".
	    for (String findPropertyName : findPropertiesIn)
	    {
	        if (!reachedAnExpectedValue)
	        {
	            if ("info".equals(findPropertyName))
	            {
	                TaskInfo taskInfo = null;
	                if (currentProperties.containsKey(findPropertyName))
	                {
	                    if (null == currentProperties.get(findPropertyName))
	                        continue;
	    
	                    obj = currentProperties.get(findPropertyName);
	                    if (obj instanceof TaskInfo)
	                        taskInfo = (TaskInfo)obj;
	                }
	                
	                if (null != taskInfo && (taskInfo.getState().equals(TaskInfoState.SUCCESS) || taskInfo.getState().equals(TaskInfoState.ERROR)))
	                    reachedAnExpectedValue = true;
	            }
	        }
	        else
	            break;
	    }

	    return reachedAnExpectedValue;
	}
}
