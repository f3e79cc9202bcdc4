package com.selsario.vcp.vmware.builders;

import com.vmware.vim25.SelectionSpec;

/**
 * Helper: builder for SelectionSpec allowing chained setter calls.<br/>
 */
public class SelectionSpecBuilder extends SelectionSpec {
    
    /**
     * Overwrites any earlier name and returns this builder for chaining.
     */
    public SelectionSpecBuilder name(String name) {
        this.setName(name);
        return this;
    }
}
