/*
 * Contract for finding the H2 database directory and opening files to the users group.
 */
package com.selsario.vcp.services;

import java.io.File;

public interface CrossPlatformService {

    String getH2URL();
    boolean computeDBLocation(boolean force);
    boolean isDbPathDetermined();
    boolean setUsersGroupReadWrite(File file, boolean isDirectory);

}
