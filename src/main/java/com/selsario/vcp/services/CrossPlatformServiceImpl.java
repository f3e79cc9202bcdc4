/*
 * Resolves and remembers the directory that holds the plugin's H2 database, and sets file-system
 * permissions on it. computeDBLocation is the entry point: it first reads a per-user config file
 * holding a previously chosen path. Otherwise it picks a folder under a base prefix by the running
 * OS user, creates it if needed, grants group access, and writes the choice back to that config
 * file. getDBPathVCPrefix supplies the base prefix and getDBDirName the per-user subfolder name,
 * so the config file is read and written at the same location. getH2URL is only meaningful after
 * computeDBLocation has succeeded; that method sets dbPath before the dbPathDetermined flag.
 */
package com.selsario.vcp.services;

import com.selsario.vcp.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CrossPlatformServiceImpl implements CrossPlatformService {

    private static final Log _logger = LogFactory.getLog(CrossPlatformService.class);

    /**
     * Read once at class load; getDBPathVCPrefix replaces an unset, empty or literal "null" value
     * with user.home.
     */
    private static final String DB_PATH_VC_PREFIX = System.getenv("VMWARE_DATA_DIR");
    private static final String DB_PATH_WINDOWS_VSPHERE_CLIENT = "vSphere Web Client";
    private static final String DB_NAME = "selsario-intelliflash";
    private static final String ROOT = "root";
    private static final String VSPHERE_UI = "vsphere-ui";
    private static final String VSPHERE_CLIENT = "vsphere-client";
    private static final String VSPHERE_WEBCLIENTSVC = "vspherewebclientsvc";
    private static final String SELSARIO_VCP_FOLDER = "selsario-vcp";
    private static final String SELSARIO_DB_PATH_CONFIG_FILENAME = ".selsarioDbPath";


    /**
     * Written only inside the synchronized computeDBLocation, with dbPath assigned before this
     * flag; both are volatile, so a thread that sees true through isDbPathDetermined also sees the
     * path.
     */
    private volatile boolean dbPathDetermined = false;
    private volatile String dbPath;
    
    // on Windows the vSphere client service users keep their data in the 'vSphere Web Client' folder
    public static String getDBDirName(String username) {
        // Example: on Windows "vsphere-client" and "vspherewebclientsvc" both map to "vSphere Web
        // Client", while "vsphere-ui" stays "vsphere-ui"; on other systems every name comes back
        // unchanged.
        if (isWindows() && (VSPHERE_CLIENT.equals(username) || VSPHERE_WEBCLIENTSVC.equals(username))) {
            return DB_PATH_WINDOWS_VSPHERE_CLIENT;
        } else {
            return username;
        }
    }

    
    /**
     * Lower-cased with Locale.US so the "windows" match does not depend on the default locale;
     * evaluated once when the class loads.
     */
    private static final String OS = System.getProperty("os.name").toLowerCase(Locale.US);
    private static Boolean isWindows() {
        return OS.contains("windows");
    }
    
    /**
     * Builds "jdbc:h2:" + dbPath + separator + "selsario-intelliflash", e.g.
     * <dbPath>/selsario-intelliflash on Linux; run computeDBLocation first so that dbPath is set.
     */
    public String getH2URL() {
        return "jdbc:h2:" + this.dbPath + File.separator + DB_NAME;
    }


    /**
     * Chooses by OS; on non-Windows systems it applies the plain-file mode, with no execute bits.
     */
    private void setFilePermission(File file) throws IOException {
        if (isWindows()) {
            setWindowsFilePermission(file);
        } else {
            setLinuxFilePermission(file,false);
        }
    }
    
    /**
     * Replaces the file's whole ACL with one ALLOW entry for the JVM's user.name. Before clearing,
     * it logs each existing entry's type, principal and permissions.
     */
    public void setWindowsFilePermission(File file) throws IOException {
        Path path = Paths.get(file.getAbsolutePath());
        AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);

        List<AclEntry> acl = view.getAcl();

        for (AclEntry ace : acl) {
            _logger.info("Ace Type: " + ace.type().name() + ace.principal().getName());
            StringBuffer permsStr = new StringBuffer();
            for (AclEntryPermission perm : ace.permissions()) {
                permsStr.append(perm.name() + " ");
            }
            _logger.info("Ace Permissions: " + permsStr.toString().trim());
        }
        // Clearing drops the entries for every other principal, so after setAcl only the current
        // user has an explicit entry.
        acl.clear();

        // Throws UserPrincipalNotFoundException, an IOException, to the caller if user.name cannot
        // be resolved.
        UserPrincipalLookupService upls = path.getFileSystem().getUserPrincipalLookupService();
        UserPrincipal user = upls.lookupPrincipalByName(System.getProperty("user.name"));

        AclEntry.Builder aceBuilder = AclEntry.newBuilder().setPermissions(
                EnumSet.of(
                        AclEntryPermission.READ_NAMED_ATTRS,
                        AclEntryPermission.WRITE_NAMED_ATTRS,
                        AclEntryPermission.APPEND_DATA,
                        AclEntryPermission.READ_ACL,
                        AclEntryPermission.WRITE_OWNER,
                        AclEntryPermission.DELETE_CHILD,
                        AclEntryPermission.SYNCHRONIZE,
                        AclEntryPermission.WRITE_DATA,
                        AclEntryPermission.WRITE_ATTRIBUTES,
                        AclEntryPermission.READ_DATA,
                        AclEntryPermission.DELETE,
                        AclEntryPermission.WRITE_ACL,
                        AclEntryPermission.READ_ATTRIBUTES,
                        AclEntryPermission.EXECUTE
                ));
        aceBuilder.setType(AclEntryType.ALLOW);
        aceBuilder.setPrincipal(user);

        AclEntry ace = aceBuilder.build();
        // Inserted at index 0; because the list was just cleared, it is the only entry.
        acl.add(0, ace);
        view.setAcl(acl);
    }

    /**
     * Sets the mode to exactly these permissions and removes all others. A file becomes rw-rw----
     * (660) and a directory rwxrwx--- (770), so owner and group can enter a directory while other
     * users get no access.
     */
    public void setLinuxFilePermission(File file, boolean isDirectory) throws IOException {
        Set<PosixFilePermission> perms = new HashSet<>();
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.GROUP_READ);
        perms.add(PosixFilePermission.GROUP_WRITE);
        if (isDirectory) {
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
        }
        // Failures are logged and not rethrown, including UnsupportedOperationException on file
        // systems without POSIX attributes, so the caller carries on as if the mode had changed.
        try {
            Path path = Paths.get(file.getAbsolutePath());
            Files.setPosixFilePermissions(path, perms);
        } catch (Exception e) {
            _logger.error("Change folder " + file.getAbsolutePath() + " permission failed.", e);
        }
    }

    /**
     * Returns true only when this call created the directory, along with any missing parents; an
     * existing directory or a failed mkdirs gives false.
     */
    public boolean createDir(String destDirName) {
        File dir = new File(destDirName);
        if (dir.exists()) {
            _logger.info("Directory already exists...");
            return false;
        }
        // The trailing separator only changes the name printed in the log messages, because dir
        // was already built from the original string.
        if (!destDirName.endsWith(File.separator)) {
            destDirName = destDirName + File.separator;
        }
        //create directory
        if (dir.mkdirs()) {
            _logger.info("Successfully created directory: " + destDirName);
            return true;
        } else {
            _logger.error("Can't create directory:  " + destDirName);
            return false;
        }
    }
    
    /**
     * Resolution order is: the cached flag, then the saved config file, then rules based on the
     * user. It returns false when no folder can be chosen yet (not forced and the default folder
     * is missing) or on IOException. In those cases dbPath stays unset and a later call, for
     * example with force true, can try again.
     */
    @Override
    synchronized public boolean computeDBLocation(boolean force) {

        final String userName = System.getProperty("user.name");

        // Nothing here ever clears the flag, so later calls return at once, even with force true,
        // without rechecking the folder.
        if (dbPathDetermined) {
            _logger.info(String.format("db path already determined for user '%s'", userName));
            return true;
        }

        // try to find db location using the configuration saved in the user's '.selsarioDbPath' file
        String dbPathFromHomeDirConfig = getDBPathFromHomeDirConfig();
        // An empty config file counts as absent; saved text is used verbatim, without trimming,
        // and is not checked to exist.
        if (!StringUtils.isNullOrEmpty(dbPathFromHomeDirConfig)) {
            _logger.info(String.format("DB path determined from saved config: %s, User: %s", dbPathFromHomeDirConfig, userName));
            this.dbPath = dbPathFromHomeDirConfig;
            dbPathDetermined = true;
            return true;
        }

        _logger.info(String.format("Trying to determine db path for user '%s'", userName));

        try {
            String dbPathVCPrefix = getDBPathVCPrefix();
            // For vsphere-ui and root, an existing vsphere-client folder takes priority; otherwise
            // the vsphere-ui folder is created and opened to the users group. Example with prefix
            // P on Linux: P/vsphere-client/selsario-vcp if present, else
            // P/vsphere-ui/selsario-vcp.
            if (VSPHERE_UI.equals(userName) || ROOT.equals(userName)) {
                String dbFilePath = dbPathVCPrefix + File.separator + getDBDirName(VSPHERE_CLIENT) + File.separator + SELSARIO_VCP_FOLDER;
                _logger.info("db file path:" + dbFilePath);
                File directory = new File(dbFilePath);
                if (!directory.exists()) {
                    directory = new File(dbPathVCPrefix + File.separator + getDBDirName(VSPHERE_UI) + File.separator + SELSARIO_VCP_FOLDER);
                    // create possible missing parent folders
                    if (!directory.exists() && !directory.mkdirs()) {
                        throw new IOException("Unable to create directory " + directory.toPath().toString());
                    }
                    // Permissions are set only on a folder chosen in this branch, never on an
                    // existing vsphere-client folder; the boolean result is not checked.
                    setUsersGroupReadWrite(directory, true);
                }
                _logger.info(String.format("DB path determined: %s, User: %s", directory.toPath().toString(), userName));
                this.dbPath = directory.toPath().toString();
                saveDBPathInHomeDirConfig(this.dbPath);
                dbPathDetermined = true;
                return true;
            }

            // All other users default to the vsphere-ui folder under the prefix.
            File directory = new File(dbPathVCPrefix + File.separator + getDBDirName(VSPHERE_UI) + File.separator + SELSARIO_VCP_FOLDER);
            // On Windows that folder is created when missing, so unless mkdir fails the force
            // branch below is not reached.
            if(isWindows()) {
                directory = new File(dbPathVCPrefix + File.separator + getDBDirName(VSPHERE_UI) + File.separator + SELSARIO_VCP_FOLDER);
                if(!directory.exists()) {
                    directory.mkdir();
                }
            }
            if (!directory.exists()) {

                // Without force, dbPath stays unset and the method returns false so the path can
                // be found later. With force, it falls back to a folder named after the running
                // user, e.g. P/<user>/selsario-vcp.
                if (force) {

                    File altDirectory = new File(dbPathVCPrefix + File.separator + getDBDirName(userName) + File.separator + SELSARIO_VCP_FOLDER);

                    _logger.info(String.format("Trying to force use of db path %s for user '%s'", altDirectory.toPath().toString(), userName));

                    if (!altDirectory.exists() && !altDirectory.mkdirs()) {
                        throw new IOException("Unable to create directory " + altDirectory.toPath().toString());
                    }
                    setUsersGroupReadWrite(altDirectory, true);

                    _logger.info(String.format("DB path determined: %s, User: %s", altDirectory.toPath().toString(), userName));
                    this.dbPath = altDirectory.toPath().toString();
                    saveDBPathInHomeDirConfig(this.dbPath);
                    dbPathDetermined = true;
                    return true;
                }

                _logger.info(String.format("DB path for user '%s' will be determined on demand", userName));
                return false;
            }

            // Reached when the default folder already exists; it is used as it is, with no
            // permission change.
            _logger.info(String.format("DB path for user '%s' determined: %s", userName, directory.toPath().toString()));
            this.dbPath = directory.toPath().toString();
            saveDBPathInHomeDirConfig(this.dbPath);
            dbPathDetermined = true;
            return true;

        } catch (IOException e) {
            // IOExceptions from directory creation end here, and dbPathDetermined stays false.
            _logger.error("Error on computeDBLocation for user " + userName, e);
            return false;
        }
    }

    @Override
    public boolean isDbPathDetermined() {
        return dbPathDetermined;
    }

    /**
     * On Windows it returns true without changing anything. Elsewhere it sets the group to
     * "users", on a symbolic link itself rather than its target, and then sets the mode through
     * setLinuxFilePermission. It returns false when the group lookup or change throws IOException,
     * e.g. no "users" group exists. A failed mode change is only logged inside
     * setLinuxFilePermission, so the result is still true.
     */
    @Override
    public boolean setUsersGroupReadWrite(File file, boolean isDirectory) {
        try {
            if (isWindows()) {
                return true;
            }
            _logger.info(String.format("Permissions of DB file '%s' will be changed",file.toPath().toString()));
            final String groupName = "users";
            UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();
            GroupPrincipal group = lookupService.lookupPrincipalByGroupName(groupName);
            Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class,
                    LinkOption.NOFOLLOW_LINKS).setGroup(group);
            setLinuxFilePermission(file,isDirectory);
            return true;
        } catch (IOException e) {
            _logger.error(String.format("Unable to change permissions of DB file '%s'",file.toPath().toString()));
        }
        return false;
    }

    /**
     * Reads <prefix>/<getDBDirName(user.name)>/.selsarioDbPath using the platform default charset;
     * a missing or unreadable file is logged at info level and gives null.
     */
    private String getDBPathFromHomeDirConfig() {
        try {
            String dbPathVCPrefix = getDBPathVCPrefix();
            return new String(Files.readAllBytes(Paths.get(new File(dbPathVCPrefix + File.separator + getDBDirName(System.getProperty("user.name")) + File.separator + SELSARIO_DB_PATH_CONFIG_FILENAME).getAbsolutePath())));
        } catch (IOException e) {
            _logger.info("Saved configuration not found");
        }
        return null;
    }

    /**
     * Writes to the same file getDBPathFromHomeDirConfig reads, creating or truncating it, so
     * later runs can skip the folder search. Errors, such as a missing parent folder, are only
     * logged.
     */
    private void saveDBPathInHomeDirConfig(String path) {

        try {
            String dbPathVCPrefix = getDBPathVCPrefix();
            Files.write(
                    Paths.get(
                            dbPathVCPrefix
                            + File.separator
                            + getDBDirName(System.getProperty("user.name"))
                            + File.separator
                            + SELSARIO_DB_PATH_CONFIG_FILENAME),
                    path.getBytes());
        } catch (IOException e) {
            _logger.error("Unable to save configuration", e);
        }

    }

    private String getDBPathVCPrefix() {
        String dbPathVCPrefix = DB_PATH_VC_PREFIX;
        // Example: " NULL " trims and compares equal to "null" ignoring case, so user.home is used
        // as the prefix.
        if (StringUtils.isNullOrEmpty(dbPathVCPrefix) || dbPathVCPrefix.trim().compareToIgnoreCase("null") == 0) {
            dbPathVCPrefix = System.getProperty("user.home");
        }

        _logger.trace("dbPathVCPrefix:" + dbPathVCPrefix);
        return dbPathVCPrefix;
    }

}
