package com.selsario.vcp.adapter;

import java.util.Map;

/*
 * Interface implemented by asynchronous operation invocators. A property listener
 * looks for certain property values at a filtered object identified by a MoRef and 
 * tracks the changes till a desired change is detected.
 */
public interface IPropertyUpdateListener
{
    /*
     * Called during every iteration of checking for updates on a specific property.
     * Returns true if the filtered operation is detected as complete. 
     * False otherwise. 
     * 
     * The implementation of this method varies depending upon the specific operation status that
     * needs to be tracked. 
     * 
     * Eg, reboot detection needs to watch for the task info (info) to be available. 
     * RebootHostListener implements this method and returns true when it sees info 
     * and it's state.
     * 
     * Other implementations need to override this method accordingly to make this determination.
     * 
     * currentProperties: Map of the current properties returned from the update result set.
     * findPropertiesIn: Set of properties (names) filtered for this update.
     * version: String of the updateSet version retrieved on every iteration
     */
   public boolean
   isComplete(Map<String, Object> currentProperties, String[] findPropertiesIn, String version);
   
   /*
    * Returns true if the timeout on the operation has been exhausted.
    */
   public boolean isTimeoutExhausted(long elapsedTimeMs);
    
}
