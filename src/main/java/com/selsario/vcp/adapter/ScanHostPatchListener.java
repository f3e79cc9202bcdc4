package com.selsario.vcp.adapter;

import com.vmware.vim25.HostPatchManagerResult;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;

import java.util.Map;

public class ScanHostPatchListener implements IPropertyUpdateListener {
   private long timeoutMs = 0;

   public ScanHostPatchListener(long timeoutMsIn) {
      this.timeoutMs = timeoutMsIn;
   }

   @Override
   public boolean isTimeoutExhausted(long elapsedTimeMs) {
      // Strictly greater, so elapsed time equal to the limit still counts as within it; a limit of
      // 0 expires after any positive elapsed time.
      return elapsedTimeMs > timeoutMs;
   }

   @Override
   public boolean isComplete(Map<String, Object> currentProperties,
         String[] findPropertiesIn, String version) {
      boolean reachedAnExpectedValue = false;

      // Only "info" is examined, so an empty array returns false.
      for(String findPropertyName : findPropertiesIn) {
         //  This check is not required, but is prudent if more work will be done in the below...
         if(reachedAnExpectedValue) { break; }

         //  "info" is used as the sentinel...
         if("info".equals(findPropertyName)) {
            TaskInfo taskInfo = null;
            Object obj = null;
            if(currentProperties.containsKey(findPropertyName)) {
               if(null == currentProperties.get(findPropertyName)) { continue; }
               obj = currentProperties.get(findPropertyName);

               if(obj instanceof TaskInfo) { taskInfo = (TaskInfo) obj; }
            }

            if(null == taskInfo) {
               //  The key isn't there or the value is not a TaskInfo, so we haven't reached it yet...
               continue;
            }

            obj = taskInfo.getResult();
            // Done once the result is a HostPatchManagerResult or the task is in ERROR; a task
            // still running, or finished with another result type, keeps polling.
            if(obj instanceof HostPatchManagerResult || TaskInfoState.ERROR.equals(taskInfo.getState())) {
               reachedAnExpectedValue = true;
            }
         }

         //  TODO - see if we can determine a failure for non-iso patches...
      }

      return reachedAnExpectedValue;
   }
}
