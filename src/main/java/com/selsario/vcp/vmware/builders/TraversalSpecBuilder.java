package com.selsario.vcp.vmware.builders;

import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Helper: builder for TraversalSpec allowing chained setter calls.<br/>
 * <br/>
 * Repeated selectSet() calls add their values to the select set,<br/>
 * while the other setters overwrite their field.<br/>
 */
public class TraversalSpecBuilder extends TraversalSpec {
    
    /**
     * A fresh spec may hold a null select list; create it before the first add.
     */
    private void init() {
        if (this.selectSet == null)
            this.selectSet = new ArrayList<>();
    }
    
    public TraversalSpecBuilder name(String name) {
        this.setName(name);
        return this;
    }
    
    public TraversalSpecBuilder path(String path) {
        this.setPath(path);
        return this;
    }
    
    public TraversalSpecBuilder skip(Boolean skip) {
        this.setSkip(skip);
        return this;
    }
    
    public TraversalSpecBuilder type(String type) {
        this.setType(type);
        return this;
    }
    
    /**
     * Appends to any specs added by earlier calls. Duplicates are kept and order is preserved.
     */
    public TraversalSpecBuilder selectSet(SelectionSpec... selectionSpecs) {
        init();
        this.selectSet.addAll(Arrays.asList(selectionSpecs));
        return this;
    }
}
