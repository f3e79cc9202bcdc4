/*
 * Decides when a batch of VM clone tasks has finished and when waiting for it has run too long.
 * isComplete reads a property map holding a "taskCount" string plus one TaskProperties entry per
 * key starting with "urn". It reports true only once every such entry has ended in ERROR, or in
 * SUCCESS with a ManagedObjectReference result.
 */
package com.selsario.vcp.adapter;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfoState;

import java.util.Map;

/**
 * this class has been used to implement listener to wait till
 * the task state will be changed to SUCCESS or ERROR
 */
public class VmCloneListener implements IPropertyUpdateListener {
    
    private long timeoutMs=0;

    public VmCloneListener(long timeoutMsIn) {
        this.timeoutMs = timeoutMsIn;
    }

    @Override
    public boolean isTimeoutExhausted(long elapsedTimeMs) {
        // Strict comparison: with a 5000 ms limit, 5000 elapsed is still within time and 5001 is
        // exhausted.
        return elapsedTimeMs >timeoutMs;
    }

    @Override
    public boolean isComplete(Map<String, Object> currentProperties, String[] findPropertiesIn, String version) {
        boolean taskComplete=false;
        int count = Integer.valueOf((String)currentProperties.get("taskCount"));
        // Too few entries means some tasks have not reported yet; e.g. taskCount "2" needs at
        // least 4 entries before any state is inspected.
        if(currentProperties.size() < (count+2)){
            return taskComplete;
        }
        TaskInfoState state=null;
        for (String name : currentProperties.keySet()) {
            if(!name.startsWith("urn") ){
                continue;
            }
            TaskProperties taskProperties=(TaskProperties)currentProperties.get(name);
            taskComplete=false;
            Object obj=null;
            if(null!=(state=(TaskInfoState)taskProperties.propertyMap.get("info.state"))&&state.equals(TaskInfoState.SUCCESS)){
                obj=taskProperties.propertyMap.get("info.result");
                if(obj instanceof ManagedObjectReference){
                    taskComplete=true;
                }
            }
            if(null!=(state=(TaskInfoState)taskProperties.propertyMap.get("info.state"))&&state.equals(TaskInfoState.ERROR)){
                taskComplete=true;
            }
            if(!taskComplete){
                break;
            }
        }
        return taskComplete;
    }
    
}
