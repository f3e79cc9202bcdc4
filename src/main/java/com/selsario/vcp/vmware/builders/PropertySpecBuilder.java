package com.selsario.vcp.vmware.builders;

import com.vmware.vim25.PropertySpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Helper: builder for PropertySpec allowing chained setter calls.<br/>
 * <br/>
 * Repeated pathSet() and addToPathSet() calls add their values to the path set,<br/>
 * while the other setters overwrite their field.<br/>
 */
public class PropertySpecBuilder extends PropertySpec {
    
    /**
     * A fresh spec may hold a null path list; create it before the first add.
     */
    private void init() {
        if (this.pathSet == null)
            this.pathSet = new ArrayList<>();
    }
    
    public PropertySpecBuilder all(Boolean all) {
        this.setAll(all);
        return this;
    }
    
    public PropertySpecBuilder type(String type) {
        this.setType(type);
        return this;
    }
    
    /**
     * Appends instead of replacing, and duplicate paths are kept. Calling pathSet("name") twice
     * lists "name" twice.
     */
    public PropertySpecBuilder pathSet(String... paths) {
        init();
        this.pathSet.addAll(Arrays.asList(paths));
        return this;
    }
    
    /**
     * Same appending rule as pathSet, but taking a collection.
     */
    public PropertySpecBuilder addToPathSet(Collection<String> paths) {
        init();
        this.pathSet.addAll(paths);
        return this;
    }
}
