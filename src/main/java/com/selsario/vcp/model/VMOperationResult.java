package com.selsario.vcp.model;

import java.util.ArrayList;
import java.util.List;

public class VMOperationResult {

    public List<String> dispatchedClones; // creation started
    public List<String> failedToDispatchClones; // failed to dispatch
    public List<String> poweredOnClones; // powered on
    public List<String> failedToPoweronClones; // failed to power on

    /**
     * All four lists start empty, never null, so callers can add to them or iterate them without a
     * null check.
     */
    public VMOperationResult() {
        dispatchedClones = new ArrayList<>();
        failedToDispatchClones = new ArrayList<>();
        poweredOnClones = new ArrayList<>();
        failedToPoweronClones = new ArrayList<>();
    }
}
