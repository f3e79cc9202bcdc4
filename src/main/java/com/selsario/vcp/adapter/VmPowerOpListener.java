/*
 * Decides when a batch of VM power-operation tasks has finished and when waiting has run too long.
 * It uses the same map layout as the clone listener: a "taskCount" string plus TaskProperties
 * entries under keys starting with "urn".
 */
package com.selsario.vcp.adapter;

import com.vmware.vim25.TaskInfoState;

import java.util.Map;

/**
 * this class has been used to implement listener to wait till 
 * the task state will be changed to SUCCESS or ERROR
 */
public class VmPowerOpListener implements IPropertyUpdateListener {
    
    private long timeoutMs=0;

    public VmPowerOpListener(long timeoutMsIn) {
        this.timeoutMs = timeoutMsIn;
    }

    @Override
    public boolean isTimeoutExhausted(long elapsedTimeMs) {
        return elapsedTimeMs >timeoutMs;
    }

    @Override
    public boolean isComplete(Map<String, Object> currentProperties, String[] findPropertiesIn, String version) {
        boolean taskComplete=false;
        int count = Integer.valueOf((String)currentProperties.get("taskCount"));
        // Returns false until the map holds taskCount plus two entries, e.g. 5 for a count of 3.
        if(currentProperties.size() < (count+2)){
            return taskComplete;
        }
        for (String name : currentProperties.keySet()) {
            if(!name.startsWith("urn") ){
                continue;
            }
            TaskProperties taskPorpertyList=(TaskProperties)currentProperties.get(name);
            taskComplete=false;
            TaskInfoState state=(TaskInfoState)taskPorpertyList.propertyMap.get("info.state");
            // Either final state counts; unlike cloning, no result object is required.
            if(state.equals(TaskInfoState.SUCCESS) ||
                    state.equals(TaskInfoState.ERROR)){
                taskComplete=true;
            }
            if(!taskComplete){
                break;
            }
        }
        return taskComplete;
    }
}
