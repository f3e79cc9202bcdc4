/*
 * Provides session-level services for a vSphere client plugin: it reads the logged-in user's
 * vCenter server list, moves the server running on this machine to the front, maps a server GUID
 * to its host address, and makes VIM calls that create and then delete a temporary Linux
 * customization spec to read its encryption key. It also stores or clears vCenter credentials
 * through a DAO, and on first run registers roles read from RBACConfig.xml before clearing the
 * first-time option. The session service and DAOs arrive through setters and the VMware base utils
 * through autowiring, so all must be set before use. Every method that calls getOpVimport brackets
 * its work with allocateOpContext and a freeOpContext in a finally block.
 */
package com.selsario.vcp.services;

import com.sun.org.apache.xerces.internal.jaxp.datatype.XMLGregorianCalendarImpl;
import com.selsario.intelliflashapi.entity.spec.VCenterInfo;
import com.selsario.intelliflashapi.entity.spec.VMwareServerQuerySpec;
import com.selsario.intelliflashapi.exception.PluginExceptionBean;
import com.selsario.intelliflashapi.exception.PluginExceptionCode;
import com.selsario.vcp.adapter.VMwareBaseUtils;
import com.selsario.vcp.dao.VCPOptionsDao;
import com.selsario.vcp.dao.VcenterCredentialsDao;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.VCenterSession;
import com.selsario.vcp.model.VcpOperation;
import com.selsario.vcp.util.Constants;
import com.selsario.vcp.util.StringUtils;
import com.vmware.vim25.CustomizationGlobalIPSettings;
import com.vmware.vim25.CustomizationLinuxOptions;
import com.vmware.vim25.CustomizationLinuxPrep;
import com.vmware.vim25.CustomizationSpec;
import com.vmware.vim25.CustomizationSpecInfo;
import com.vmware.vim25.CustomizationSpecItem;
import com.vmware.vim25.CustomizationVirtualMachineName;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.conn.util.InetAddressUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@Service
public class SelsarioSessionServiceImpl extends SelsarioServiceBase implements SelsarioSessionService {

    /**
     * Supplies the user session whose serversInfo drives every server lookup here. It is set only
     * by setUserSessionService, not autowired.
     */
    private UserSessionService userSessionService;
    /**
     * Set through setVcenterCredentialsDao; used by storeVcenterCredentials and
     * clearVcenterCredentials.
     */
    private VcenterCredentialsDao vcenterCredentialsDao;
    /**
     * Set through setVcpOptionsDao; holds the first-run flag read by isFirstTimeVCPRun.
     */
    private VCPOptionsDao vcpOptionsDao;

    /**
     * Autowired, but setVmwareBaseUtils can replace it. It supplies the op contexts, the VIM port
     * and the service content used by the spec and role methods.
     */
    @Autowired
    private VMwareBaseUtils _vmwBase;

    @Override
    public UserSessionService getUserSessionService() {
        return userSessionService;
    }

    @Override
    public UserSession getUserSession() {
        return userSessionService.getUserSession();
    }

    @Override
    @Deprecated
    public String getCurrentServiceIP() {
        ServerInfo[] serverInfos = getServerInfo();

        try {
            String hostname = new URL(serverInfos[0].serviceUrl).getHost();
            _logger.info("Using '" + hostname + "' as the service host address...");
            return hostname;
        } catch (MalformedURLException e) {
            _logger.error("Cannot get service SDK url...");
            return "";
        }
    }

    /**
     * Same single-server precondition as getCurrentServiceIP; the GUID of that one server is
     * returned.
     */
    @Override
    @Deprecated
    public String getCurrentServerGuid() {
        return getServerInfo()[0].serviceGuid;
    }


    /**
     * Rejects both an empty and a multi-server list with a GENERAL_ERROR VCPException, so callers
     * can always use index 0.
     */
    @Deprecated
    private ServerInfo[] getServerInfo() {
        ServerInfo[] serverInfos = userSessionService.getUserSession().serversInfo;

        if (serverInfos.length == 0) {
            _logger.error("Cannot get service SDK url...");
            throw new VCPException(new PluginExceptionBean(PluginExceptionCode.GENERAL_ERROR));
        } else if (serverInfos.length > 1) {
            _logger.error("Found multiple servers as SDK provider...");
            throw new VCPException(new PluginExceptionBean(PluginExceptionCode.GENERAL_ERROR));
        }

        _logger.info(serverInfos[0].name + " is the service SDK provider...");

        return serverInfos;
    }

    /**
     * Keeps the order from getServerInfos, so the server found on the local machine, if any, comes
     * first in the list of name and GUID pairs.
     */
    @Override
    public List<VCenterInfo> getCurrentServers() {
        ServerInfo[] serverInfos = getServerInfos();

        List<VCenterInfo> result = new ArrayList<VCenterInfo>(serverInfos.length);

        for (ServerInfo serverInfo : serverInfos) {
            result.add(new VCenterInfo(serverInfo.name, serverInfo.serviceGuid));
        }

        return result;
    }

    /**
     * A list of zero or one server is returned untouched. With more, it first compares each
     * server's URL host with this machine's names and non-loopback addresses. If nothing matches,
     * a second pass resolves host names and compares again. The matching server is swapped into
     * index 0, with the former first entry taking its slot, and the swap is made on the array
     * returned by getVcServers.
     */
    @Override
    public ServerInfo[] getServerInfos() {
        ServerInfo[] vcServers = getVcServers();
        if (vcServers.length > 1) {
            try {
                ArrayList<String> localHostNames = new ArrayList<>();
                ArrayList<String> localIPs = new ArrayList<>();
                // The local host name is always a candidate. The canonical name is added only when
                // it differs ignoring case, so "vc01" and "vc01.corp.local" both count.
                InetAddress ip= InetAddress.getLocalHost();
                String hostname = ip.getHostName();
                localHostNames.add(hostname);
                String fqdn = ip.getCanonicalHostName();
                if (!hostname.equalsIgnoreCase(fqdn)) {
                    localHostNames.add(fqdn);
                }
                // Gathers the textual address of every non-loopback address on every interface;
                // these are what IPv4 hosts and resolved names are compared with.
                Enumeration<NetworkInterface> n = NetworkInterface.getNetworkInterfaces();
                for (; n.hasMoreElements();) {
                    NetworkInterface e = n.nextElement();
                    Enumeration<InetAddress> a = e.getInetAddresses();
                    for (; a.hasMoreElements();) {
                        InetAddress addr = a.nextElement();
                        if (!addr.isLoopbackAddress()) {
                            localIPs.add(addr.getHostAddress());
                        }
                    }
                }
                Pattern pattern = Pattern.compile("https://(.+):\\d+/sdk");
                for (int i=0; i<vcServers.length; i++) {
                    ServerInfo serverInfo = vcServers[i];
                    Matcher matcher = pattern.matcher(serverInfo.serviceUrl);
                    if (matcher.find()) {
                        String serviceHost = matcher.group(1);
                        // An IPv4 literal is compared only with local addresses; anything else is
                        // compared only with local host names.
                        if (InetAddressUtils.isIPv4Address(serviceHost)) {
                            for ( String localIP : localIPs ) {
                                if (serviceHost.equalsIgnoreCase(localIP)) {
                                    // client and service are in the same machine
                                    if (i!=0) {
                                        vcServers[i] = vcServers[0];
                                        vcServers[0] = serverInfo;
                                    }
                                    return vcServers;
                                }
                            }
                        } else {
                            for ( String localHostName : localHostNames ) {
                                if (serviceHost.equalsIgnoreCase(localHostName)) {
                                    // client and service are in the same machine
                                    if (i!=0) {
                                        vcServers[i] = vcServers[0];
                                        vcServers[0] = serverInfo;
                                    }
                                    return vcServers;
                                }
                            }
                        }
                    }
                }
                // no direct match: resolve host names and compare the resolved addresses
                compareIP:
                for (int i=0; i<vcServers.length; i++) {
                    // Second pass, reached only when no literal match was found. Only non-IPv4
                    // hosts are resolved here, since IPv4 literals were already compared.
                    ServerInfo serverInfo = vcServers[i];
                    Matcher matcher = pattern.matcher(serverInfo.serviceUrl);
                    if (matcher.find()) {
                        String serviceHost = matcher.group(1);
                        if (!InetAddressUtils.isIPv4Address(serviceHost)) {
                            try {
                                InetAddress address = InetAddress.getByName(serviceHost);
                                // A name resolving to a non-loopback, non-wildcard address is
                                // local when that address is one of this machine's. The swap is
                                // followed by a break out of the labelled outer loop.
                                if (!address.isLoopbackAddress() && !address.isAnyLocalAddress()) {
                                    String resolvedIP = address.getHostAddress();
                                    for (String localIP : localIPs) {
                                        if (localIP.equalsIgnoreCase(resolvedIP)) {
                                            // client and service are in the same machine
                                            if (i != 0) {
                                                vcServers[i] = vcServers[0];
                                                vcServers[0] = serverInfo;
                                            }
                                            break compareIP;
                                        }
                                    }
                                } else {
                                    // A name resolving to a loopback or wildcard address is taken
                                    // as local without comparison. This plain break is not inside
                                    // the local-IP loop, so it also ends the outer loop.
                                    if (i != 0) {
                                        vcServers[i] = vcServers[0];
                                        vcServers[0] = serverInfo;
                                    }
                                    break;
                                }
                            } catch (Exception e) {
                                // A failed lookup for one server is only logged at debug level,
                                // and the loop goes on to the next server.
                                _logger.debug("Unable to identify local server after resolving local hostname", e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Swaps happen only just before a return or break, so a failure caught here leaves
                // the array in its original order.
                _logger.error("Unable to identify local server, will return serverinfo list as is", e);
            }
        }

        return vcServers;
    }

    /**
     * Throws a GENERAL_ERROR VCPException when the session service, the session or its serversInfo
     * is null. Otherwise it returns the array as it stands, which may be empty.
     */
    private ServerInfo[] getVcServers() {

        if (null == userSessionService || null == userSessionService.getUserSession() ||
                        null == userSessionService.getUserSession().serversInfo) {
            _logger.error("Cannot get service infos from the user session...");
            String errorMsg = "Failed to find user session and vcenter servers";
            throw new VCPException(errorMsg, PluginExceptionCode.GENERAL_ERROR);
        }

        return userSessionService.getUserSession().serversInfo;
    }

    /**
     * One VCenterSession per server, in the local-first order from getServerInfos.
     */
    @Override
    public VCenterSession[] getVCenterSessions() {

        List<VCenterSession> vcSessions = new ArrayList<VCenterSession>();
        for (ServerInfo vcServerInfo : getServerInfos()) {
            vcSessions.add(new VCenterSession(vcServerInfo));
        }

        return vcSessions.toArray(new VCenterSession[0]);
    }


    /**
     * GUIDs come from getVcServers, not getServerInfos, so they keep the session's own order.
     */
    @Override
    public List<String> getVcServerGuids() {
        List<String> vcGuids = new ArrayList<String>();

        for (ServerInfo vcServer : getVcServers()) {
            vcGuids.add(vcServer.serviceGuid);
        }

        return vcGuids;
    }


    /**
     * With exactly one server, that server is used even when the GUID differs; the mismatch is
     * only logged, and that comparison is case-sensitive. With several servers, the GUID is
     * matched ignoring case, and on duplicates the last match wins. With zero servers or no match,
     * vcServerMatch stays null and the check below throws.
     */
    @Override
    public String findVcServerIP(String vcServerGuid) {
        String msg = "";
        String vcServerIP = "";

        ServerInfo[] vcServers = getVcServers();
        ServerInfo vcServerMatch = null;

        if (1 == vcServers.length) {
            // with a single VC server, use it even if the guid does not match
            if (! vcServers[0].serviceGuid.equals(vcServerGuid)) {
                _logger.error(String.format(
                    "Requested server guid %s wasn't found in list vcenters user is connected to (%s-%s).",
                    vcServerGuid, vcServers[0].serviceGuid, vcServers[0].serviceUrl));
            }
            vcServerMatch = vcServers[0];
        }
        else {
            // with multiple VC servers, match on serviceGuid
            for (ServerInfo vcServer : vcServers) {
                if (vcServer.serviceGuid.equalsIgnoreCase(vcServerGuid)) {
                    vcServerMatch = vcServer;
                }
            }
        }



        if (null != vcServerMatch) {
            try {
                // get vcenter IP from service url
                vcServerIP = new URL(vcServerMatch.serviceUrl).getHost();
            } catch (MalformedURLException e) {
                _logger.error("Failed to get vcenter ip from service url, malformed.", e);
                // fall through to the check below
            }
        }

        // sanity check
        if (StringUtils.isNullOrEmpty(vcServerIP)) {
            // Covers no match, a malformed URL and an empty host alike, all as a GENERAL_ERROR
            // VCPException.
            msg = "Failed to match vcenter IP with its guid. Try rebooting vcenter-esx hosts to resync cache.";
            _logger.error(msg);
            throw new VCPException(msg, PluginExceptionCode.GENERAL_ERROR);
        }

        return vcServerIP;
    }

    /**
     * Must be called before any server lookup; getVcServers throws while this is null.
     */
    public void setUserSessionService(UserSessionService userSessionService) {
        this.userSessionService = userSessionService;
    }

    /**
     * Creates a Linux customization spec under a fresh name and returns that name, or null when
     * any step fails. The name is meant to be passed to GetCustomSpecEncryptionKey, which reads
     * the spec and deletes it.
     */
    @Override
    public String CreateCustomSpecForCredential() {
        UserSession userSession = userSessionService.getUserSession();
        VcpOperation vcpOperation = _vmwBase.allocateOpContext(userSession, userSession);
        // The random UUID suffix keeps names from separate calls from colliding.
        String specName = "com.selsario.vcp.cred." + UUID.randomUUID().toString();
        String value = null;
        try {
            CustomizationSpecItem item = new CustomizationSpecItem();
            CustomizationSpecInfo info = new CustomizationSpecInfo();
            info.setName(specName);
            info.setDescription("Selsario VCP Temporary Spec for credentials");
            info.setType("Linux");
            // info were needed for creation
            GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            info.setLastUpdateTime(new XMLGregorianCalendarImpl(cal));
            item.setInfo(info);

            CustomizationSpec spec = new CustomizationSpec();
            spec.setOptions(new CustomizationLinuxOptions());
            CustomizationLinuxPrep identity = new CustomizationLinuxPrep();
            identity.setDomain("vendor.example");
            identity.setHwClockUTC(true);
            identity.setTimeZone("America/Los_Angeles");
            identity.setHostName(new CustomizationVirtualMachineName());
            spec.setIdentity(identity);
            CustomizationGlobalIPSettings ipSettings = new CustomizationGlobalIPSettings();
            spec.setGlobalIPSettings(ipSettings);
            item.setSpec(spec);
            // The spec is created through the VIM port against the customization spec manager from
            // the service content. value is assigned only after this succeeds, so any earlier
            // exception makes the method return null.
            this._vmwBase.getOpVimport(userSession).createCustomizationSpec(_vmwBase.getOpServiceContent(userSession).getCustomizationSpecManager(), item);
            value = specName;
        } catch (Exception e) {
            _logger.error("Unable to create custom spec", e);
        } finally {
            this._vmwBase.freeOpContext(vcpOperation);
        }
        return value;
    }

    /**
     * When cleanOnly is false, it reads the spec's encryption key and turns each byte into one
     * char by a plain cast, so byte 65 becomes 'A'. In both modes the spec is then deleted. Any
     * exception is logged, and value is returned as it stands: null if the failure came before the
     * key was read, or the key if only the deletion failed.
     */
    @Override
    public String GetCustomSpecEncryptionKey(boolean cleanOnly, String specName) {
        String value = null;
        VcpOperation vcpOperation = null;
        try {
            UserSession userSession = userSessionService.getUserSession();
            vcpOperation = _vmwBase.allocateOpContext(userSession, userSession);

            if (!cleanOnly) {
                CustomizationSpecItem customizationSpec = this._vmwBase.getOpVimport(userSession).getCustomizationSpec(this._vmwBase.getOpServiceContent(userSession).getCustomizationSpecManager(), specName);
                List<Byte> encryptionKey = customizationSpec.getSpec().getEncryptionKey();
                StringBuilder encyptedString = new StringBuilder(encryptionKey.size());
                for (Byte aByte : encryptionKey) {
                    encyptedString.append((char) aByte.byteValue());
                }
                value = encyptedString.toString();
            }

            // Deletion runs whether or not the key was read, so each spec made by
            // CreateCustomSpecForCredential is meant to be used once.
            this._vmwBase.getOpVimport(userSession).deleteCustomizationSpec(this._vmwBase.getOpServiceContent(userSession).getCustomizationSpecManager(), specName);
        } catch (Exception e) {
            _logger.error("Unable to delete custom spec", e);
        } finally {
            this._vmwBase.freeOpContext(vcpOperation);
        }

        return value;
    }

    @Override
    public boolean storeVcenterCredentials(String json) {
        // The JSON is turned into a VMwareServerQuerySpec, and only its username and password
        // reach the DAO, whose result is returned unchanged.
        VMwareServerQuerySpec spec = StringUtils.unstringify(json, VMwareServerQuerySpec.class);
        return this.vcenterCredentialsDao.insertCredentials(spec.username, spec.password);
    }

    @Override
    public boolean clearVcenterCredentials() {
        try {
            // Removes all rows of the credentials table. Only an SQLException is turned into
            // false; other exceptions propagate.
            this.vcenterCredentialsDao.deleteAll("VCENTER_CREDENTIALS");
        } catch (SQLException e) {
            _logger.error("Unable to delete vCenter Credentials", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean isFirstTimeVCPRun() {
        // True only when the stored option is exactly "1".
        return this.vcpOptionsDao.getOption(Constants.VCPOption.IS_FIRST_TIME).equals("1");
    }

    @Override
    public boolean setFirstRunComplete() {
        // The && short-circuits, so the flag is set to "0" only after createUserRoles succeeds. A
        // failed role setup leaves the first-run state in place for the next attempt.
        return this.createUserRoles() && this.vcpOptionsDao.setOption(Constants.VCPOption.IS_FIRST_TIME, "0");
    }

    public void setVmwareBaseUtils(VMwareBaseUtils vmwareBaseUtils) {
        this._vmwBase = vmwareBaseUtils;
    }

    public void setVcenterCredentialsDao(VcenterCredentialsDao vcenterCredentialsDao) {
        this.vcenterCredentialsDao = vcenterCredentialsDao;
    }

    public void setVcpOptionsDao(VCPOptionsDao vcpOptionsDao) {
        this.vcpOptionsDao = vcpOptionsDao;
    }

    /**
     * Delegates to the base utils and logs only the exception message on failure, returning null
     * instead of throwing.
     */
    @Override
    public ManagedObjectReference constructMOR(Object objRef) {
        try {
            return this._vmwBase.constructMOR(objRef);
        } catch (Exception e) {
            _logger.error("Unable to get MOR: " + e.getMessage());
        }

        return null;
    }

    /**
     * Reads RBACConfig.xml from the classpath into a string and parses it into a map from each
     * PrivilegeRole's Name attribute to the text of its Privilege children. Each role is then
     * added through the authorization manager. Returns false if the file cannot be read or parsed.
     * A failure adding a single role is only logged and still yields true.
     */
    private boolean createUserRoles() {
        UserSession userSession = userSessionService.getUserSession();
        String rbacConfig;

        ClassLoader classLoader = getClass().getClassLoader();

        // A missing resource gives a null stream, which makes the Scanner constructor throw; that
        // is caught below and returns false.
        try (Scanner scanner = new Scanner(classLoader.getResourceAsStream("RBACConfig.xml"), "UTF-8")) {
            StringBuilder result = new StringBuilder("");
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                result.append(line).append("\n");
            }
            scanner.close();
            rbacConfig = result.toString();
        } catch (Exception e) {
            _logger.error("Unable to read role file: " + e.getMessage());
            return false;
        }

        // The op context is allocated only after the file has been read, so an early return on a
        // read failure leaves nothing to free.
        VcpOperation vcpOperation = _vmwBase.allocateOpContext(userSession, userSession);
        try {
            ManagedObjectReference authorizationManager =
                    this._vmwBase.getOpServiceContent(userSession).getAuthorizationManager();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(rbacConfig));
            Document doc = builder.parse(is);

            //Normalizing the XML Structure
            doc.getDocumentElement().normalize();
            //Here comes the root node
            NodeList rolesRoot = doc.getElementsByTagName("PrivilegeRoles");
            // Only the first PrivilegeRoles element is used; getElementsByTagName then finds
            // PrivilegeRole elements at any depth below it.
            Element element = (Element) rolesRoot.item(0);
            NodeList roles = element.getElementsByTagName("PrivilegeRole");
            Map<String, String[]> roleMap = new HashMap<>();
            for (int i = 0; i < roles.getLength(); i++) {
                //Get the role element
                Element privilegeFolder = (Element) roles.item(i);
                NodeList privileges = privilegeFolder.getElementsByTagName("Privilege");

                // For a role like <PrivilegeRole
                // Name="R"><Privilege>p1</Privilege><Privilege>p2</Privilege></PrivilegeRole>, the
                // map gets R mapped to {p1, p2}. A repeated Name replaces the earlier entry.
                String[] children = new String[privileges.getLength()];
                roleMap.put(privilegeFolder.getAttribute("Name"), children);
                for (int j = 0; j < privileges.getLength(); j++) {
                    // An empty Privilege element has no first child, so this throws, the outer
                    // catch returns false, and no role is added.
                    children[j] = privileges.item(j).getFirstChild().getNodeValue();
                }
            }

            // HashMap order is unspecified, so roles are added in no fixed order.
            for (Map.Entry<String, String[]> roleEntry : roleMap.entrySet()) {
                try {
                    this._vmwBase.getOpVimport(userSession).addAuthorizationRole(authorizationManager,
                            roleEntry.getKey(),
                            Arrays.asList(roleEntry.getValue()));
                } catch (Exception e) {
                    _logger.error("Unable to create role " + e.getMessage());
                }
            }
        } catch (Exception e) {
            _logger.error("Unable to read role file: " + e.getMessage());
            return false;
        } finally {

            this._vmwBase.freeOpContext(vcpOperation);

        }

        return true;
    }


}
