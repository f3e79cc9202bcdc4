/*
 * Registers, refreshes and removes IntelliFlash arrays for a vCenter plugin, storing each array's
 * metadata with its floating IPs, LUID map and NAS share data paths. populateIFAData reads the
 * array through its REST client, fills an IntelliFlashArrayInfo and sets a status string. The
 * create, update and refresh paths then write that info and replace the per-array child rows.
 * verifyVCenterCredentials exchanges vCenter credentials with the array in both directions,
 * encrypting them with RSA. The last known credentials are cached in fields guarded by
 * vcCredentialsLock, and handleIntelliFlashArrayActions maps UI action ids onto these operations.
 */
package com.selsario.vcp.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsario.intelliflashapi.entity.DatastoreInfoObject;
import com.selsario.intelliflashapi.entity.FloatingIP_V2_2;
import com.selsario.intelliflashapi.entity.LuIDInfoObject;
import com.selsario.intelliflashapi.entity.SharePathInfoObject;
import com.selsario.intelliflashapi.entity.spec.VCenterInfo;
import com.selsario.intelliflashapi.entity.spec.VMwareServerQuerySpec;
import com.selsario.intelliflashapi.exception.IFAZebiExceptionBean;
import com.selsario.intelliflashapi.exception.InvalidCertificateException;
import com.selsario.intelliflashapi.exception.PluginExceptionBean;
import com.selsario.intelliflashapi.exception.PluginExceptionCode;
import com.selsario.intelliflashapi.exception.ZebiErrorCode;
import com.selsario.intelliflashapi.httpclient.SelsarioHttpProcessException;
import com.selsario.intelliflashapi.rest.PluginHttpClient;
import com.selsario.vcp.dao.FLIPDao;
import com.selsario.vcp.dao.IntelliFlashDao;
import com.selsario.vcp.dao.LUIDDao;
import com.selsario.vcp.dao.NasDataPathDao;
import com.selsario.vcp.dao.VcenterCredentialsDao;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.IntelliFlashArray;
import com.selsario.vcp.model.IntelliFlashArrayInfo;
import com.selsario.vcp.mvc.ActionResult;
import com.selsario.vcp.util.Constants;
import com.selsario.vcp.util.StringUtils;
import com.selsario.vcp.vmware.dataservice.ModelObjectUriResolver;

import java.lang.reflect.Type;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.bind.DatatypeConverter;

import org.springframework.beans.factory.annotation.Autowired;

public class IntelliFlashArrayServiceImpl extends SelsarioServiceBase implements IntelliFlashArrayService {
    /**
     * These collaborators are filled only through the setters below, not the constructor, so they
     * stay null until those setters have been called; every array operation in this class uses at
     * least one of them.
     */
    private FLIPDao flipDao;
    private LUIDDao luidDao;
    private NasDataPathDao nasDataPathDao;
    private VcenterCredentialsDao vcenterCredentialsDao;
    private SelsarioSessionService sessionService;
    private SystemService systemService;

    /**
     * hasPermission is called first by the public entry points that check privileges;
     * refreshAllIFA shows it reports a denial by throwing PluginExceptionBean rather than by
     * returning a value.
     */
    @Autowired
    private SelsarioPrivilegeChecker selsarioPrivilegeChecker;
    /**
     * With a 2048-bit RSA key and PKCS#1 v1.5 padding, one doFinal can encrypt at most 256 - 11 =
     * 245 bytes, so the "username\npassword" text sent in configureVCCredentials has to fit in
     * that.
     */
    static final String ENCRYPTION_ALGORITHM = "RSA";
    static final int ENCRYPTION_KEYSIZE = 2048;
    static final String ENCRYPTION_ALGORITHM_MODE = "RSA/ECB/PKCS1Padding";

    /**
     * Quoted only in the message of the version check in populateIFAData.
     */
    static final String BASE_SUPPORTED_VERSION = "3.7.1.2";
    /**
     * Server list saved by refreshAllIFA; getVCenterIPandUuid falls back to it when the session
     * service throws, and it is null until a refresh has run.
     */
    private List<VCenterInfo> vcenters;
    private String vCenterName;
	private String vcenterInstanceUuid;

    /**
     * Guards vCenterUsername and vCenterPassword, which are read and written both when the DAO is
     * injected and during credential pulls in verifyVCenterCredentials.
     */
    private final Object vcCredentialsLock = new Object();

    /**
     * In-memory copy of the credentials last stored in vcenterCredentialsDao; comparing against it
     * lets verifyVCenterCredentials skip a database write when the array returns the same pair.
     */
    private String vCenterUsername = "";
    private String vCenterPassword = "";

    public void setFlipDao(FLIPDao flipDao) {
        this.flipDao = flipDao;
    }

    public void setLuidDao(LUIDDao luidDao) {
        this.luidDao = luidDao;
    }

    /**
     * uriResolver and intelliFlashDao are fields of SelsarioServiceBase; every other collaborator
     * arrives later through a setter.
     */
    public IntelliFlashArrayServiceImpl(ModelObjectUriResolver uriResolver, IntelliFlashDao intelliFlashDao) {
        this.uriResolver = uriResolver;
        this.intelliFlashDao = intelliFlashDao;
    }

    @Override
    public URI createIntelliFlashArray(IntelliFlashArrayInfo intelliFlashArrayInfo) throws Exception {
        // Adding an array needs the add privilege; the check runs before any network or database
        // work.
        selsarioPrivilegeChecker.hasPermission(null, Constants.PRIVILEGE_IFA_ADD);
        if (intelliFlashArrayInfo != null) {
            // Passing true lets the credential check push locally stored vCenter credentials to
            // the array when it has none, and keeps populateIFAData from writing a status row that
            // does not exist yet.
            populateIFAData(intelliFlashArrayInfo, true);
            PluginExceptionCode pluginExceptionCode = null;
            // Maps the status left by populateIFAData to a plugin error code; any status not
            // listed here lets registration continue.
            switch(intelliFlashArrayInfo.status) {
                case Constants.INVALID_CRED:
                    pluginExceptionCode = PluginExceptionCode.IFA_CREDENTIALS_INVALID;
                    break;
                case Constants.HOST_NOT_REACHABLE:
                    pluginExceptionCode = PluginExceptionCode.IFA_NOT_REACHABLE;
                    break;
                case Constants.FAILED_CERTIFICATE:
                    pluginExceptionCode = PluginExceptionCode.INVALID_CERTIFICATE;
                    break;
            }
            if(pluginExceptionCode != null) {
                throw new VCPException(new PluginExceptionBean(pluginExceptionCode));
            }
            // name now holds the array GUID read from the array, so registering the same array a
            // second time fails here with IFA_ALREADY_EXIST, whatever IP was used.
            if (intelliFlashDao.queryIFAByKVPair("name", intelliFlashArrayInfo.name).size() != 0) {
                throw new VCPException(new PluginExceptionBean(PluginExceptionCode.IFA_ALREADY_EXIST));
            }
            // The array row is saved first; the floating IP, LUID and data path rows that follow
            // are keyed by the same name.
            intelliFlashDao.saveIFA(intelliFlashArrayInfo);
            flipDao.saveFLIPByIFA(intelliFlashArrayInfo.floatingIPs, intelliFlashArrayInfo.name);
            luidDao.saveLUIDByIFA(intelliFlashArrayInfo.luIDMap, intelliFlashArrayInfo.name);
            nasDataPathDao.saveDatapathByIFA(intelliFlashArrayInfo.shareDataPathMap, intelliFlashArrayInfo.name);
            _logger.info("Selsario IntelliFlashArray successfully registered: " + intelliFlashArrayInfo.name);
            
            _logger.info("Calling Unregister API to remove Legacy plugin if any ");
            // Both calls log their errors and do not throw, so a failure here leaves the rows
            // saved above in place.
            uninstallSelsarioLegacyPlugin(intelliFlashArrayInfo);
            registerIFA(intelliFlashArrayInfo);
        }
        // The returned URI is built from the GUID name, which is the id that uriResolver.getId
        // yields for the edit and delete actions.
        return uriResolver.createUri("selsario:IntelliFlashArray", intelliFlashArrayInfo.name);
    }

    /**
     * Returns true only when the array holds credentials for the current vCenters, pushing them
     * first if allowed. When every vCenter already had credentials before this call, it also pulls
     * the array's copy into the local store, and the result of that write becomes the return
     * value.
     */
    private boolean verifyVCenterCredentials(PluginHttpClient ifAPI, boolean updateVCCredentials) {
        VMwareServerQuerySpec spec = new VMwareServerQuerySpec();
        getVCenterIPandUuid(spec);

        // null means no answer yet: in the loop the first vCenter's result seeds the AND, and with
        // no vCenters both stay null and become false below.
        Boolean isRegistered = null;
        Boolean credentialsAlreadyInArray = null;

        int majorVersion = 0;
        int minorVersion = 0;
        try {
        	// Picks the request style from the version set by populateIFAData: "3.10.1" gives 3
        	// and 10, so one request covers all vCenters; "3.9.2" gives 3 and 9, and an
        	// unparseable or missing version leaves 0 and 0, so each vCenter is asked separately.
        	String[] versionNumbers = ifAPI.getIntelliFlashVersion().split("\\.");
            majorVersion = Integer.parseInt(versionNumbers[0]);
            minorVersion = Integer.parseInt(versionNumbers[1]);
        } catch (Exception e) {
        	//Version not known. Treated as an older array
        }
        //3.10 and later
        if(majorVersion > 3 || (majorVersion == 3 && minorVersion >= 10)) {
        	//All vCenters in a single request
        	isRegistered = credentialsAlreadyInArray = isVcenterConfigured(ifAPI, spec, updateVCCredentials);
            // credentialsAlreadyInArray keeps the answer from before any push, so a successful
            // configureVCCredentials makes isRegistered true while the pull step below is still
            // skipped.
            if (!isRegistered && updateVCCredentials) {
                isRegistered = configureVCCredentials(ifAPI, spec);
            }
        } else {
        	//Older or unknown versions: one request per vCenter
        	for(VCenterInfo vcenter : spec.vcenters) {
        		// Example with two vCenters where the first is configured and the second is not
        		// but the push succeeds: credentialsAlreadyInArray ends as true && false = false
        		// and isRegistered as true && true = true, so the method returns true without
        		// pulling.
        		boolean thisVCRegistered = false;
        		VMwareServerQuerySpec linkedVCSpec = new VMwareServerQuerySpec();
        		linkedVCSpec.vcenters = new ArrayList<VCenterInfo>();
        		linkedVCSpec.vcenters.add(vcenter);
        		thisVCRegistered = isVcenterConfigured(ifAPI, linkedVCSpec, updateVCCredentials);
        		credentialsAlreadyInArray = credentialsAlreadyInArray == null ? thisVCRegistered : credentialsAlreadyInArray && thisVCRegistered;
                if (!thisVCRegistered && updateVCCredentials) {
                    thisVCRegistered = configureVCCredentials(ifAPI, linkedVCSpec);
                }
                isRegistered = isRegistered == null ? thisVCRegistered : isRegistered && thisVCRegistered;
        	}
        }

        if(isRegistered == null) {
        	isRegistered = false;
        }
        if(credentialsAlreadyInArray == null) {
        	credentialsAlreadyInArray = false;
        }

        // The pull runs only when every vCenter reported credentials before any push took place in
        // this call.
        if(isRegistered && credentialsAlreadyInArray) {
        	try {
        		// A null or empty spec name skips the whole exchange and the method returns
        		// isRegistered.
        		String specName = this.sessionService.CreateCustomSpecForCredential();
        		if(!StringUtils.isNullOrEmpty(specName)) {
        			// A new key pair is made on each call; only the base64 X.509 form of the
        			// public key leaves this method, and encryptData carries the spec name here
        			// rather than ciphertext.
        			KeyPairGenerator kpg = KeyPairGenerator.getInstance(ENCRYPTION_ALGORITHM);
        			kpg.initialize(ENCRYPTION_KEYSIZE);
        			KeyPair kp = kpg.generateKeyPair();
        			PublicKey publicKey = kp.getPublic();
        			spec.publicKey = DatatypeConverter.printBase64Binary(publicKey.getEncoded());
        			spec.encryptData = specName;
        			// The encrypted text is fetched under specName in both cases, passing whether
        			// the array reported the value as not ready; it is decrypted only when the
        			// array answered true.
        			boolean valueReady = StringUtils.unstringify((String) ifAPI.shareVCCI(spec), Boolean.class);
        			String encrypted = sessionService.GetCustomSpecEncryptionKey(!valueReady, specName);
        			

    		        if(valueReady) {
    			        Cipher decryptCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM_MODE);
    		        	decryptCipher.init(Cipher.DECRYPT_MODE, kp.getPrivate());
    		            // The plaintext is expected as "username\npassword", the same layout
    		            // configureVCCredentials encrypts; text with no newline makes split[1]
    		            // throw ArrayIndexOutOfBoundsException, which the catch below does not
    		            // list.
    		            byte[] decryptedBytes = decryptCipher.doFinal(DatatypeConverter.parseBase64Binary(encrypted));
    		            String decrypted = new String(decryptedBytes);
    		        	String[] split = decrypted.split("\n");
    		        	String username = split[0];
    		        	String password = split[1];
    		        	// The comparison and the cache update happen under the lock; the database
    		        	// is written only when either value differs, and the cache is updated
    		        	// before insertCredentials runs.
    		        	synchronized (vcCredentialsLock) {
		                    if(0 != username.compareTo(vCenterUsername) || 0 != password.compareTo(vCenterPassword)) {
		                    	vCenterUsername = username;
		                        vCenterPassword = password;            		        	
		                        return vcenterCredentialsDao.insertCredentials(username, password);
		                    } else {
		                    	return true;
		                    }
    		        	}
    		        }
        		}
        	} catch(NoSuchAlgorithmException | BadPaddingException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException e) {
        		// Crypto failures are only logged; control falls through and returns isRegistered.
        		_logger.error("Unable to fetch credentials from array.");
        	}
        }
        return isRegistered;
    }

	/**
	 * Any error counts as not configured, except that with updateVCCredentials false a
	 * host-unreachable or permission-denied error is rethrown so populateIFAData can put the host
	 * into the status text; during creation those errors are swallowed and a push is tried
	 * instead.
	 */
	private boolean isVcenterConfigured(PluginHttpClient ifAPI, VMwareServerQuerySpec spec, boolean updateVCCredentials) {
		boolean thisVCRegistered = false;
		try {
		    thisVCRegistered = StringUtils.unstringify((String) ifAPI.isVCCIConfigured(spec), Boolean.class);
		} catch(Exception e) {
		    if (!updateVCCredentials && e instanceof IFAZebiExceptionBean && (((IFAZebiExceptionBean) e).getCode().equals(ZebiErrorCode.EZEBI_HOST_UNREACHABLE) || ((IFAZebiExceptionBean) e).getCode().equals(ZebiErrorCode.EZEBI_PERMISSION_DENIED))) {
		        throw e;
		    }
		}
		return thisVCRegistered;
	}
	
    /**
     * Runs only when credentials are stored locally. It fetches the array's base64 X.509 public
     * key, encrypts the stored pair with it, echoes the key in spec.publicKey and returns the
     * array's boolean answer. It returns false when nothing is stored or a crypto or SQL error is
     * logged.
     */
    private boolean configureVCCredentials(PluginHttpClient ifAPI, VMwareServerQuerySpec spec) {
		boolean vcConfigured = false;
		try {
			if (vcenterCredentialsDao.credentialsExist()) {
				String publicKeyString = StringUtils.unstringify((String) ifAPI.getKeyForVCCI(spec), String.class);

				byte[] decoded = DatatypeConverter.parseBase64Binary(publicKeyString);
				X509EncodedKeySpec spec2 = new X509EncodedKeySpec(decoded);
				KeyFactory keyFactory = KeyFactory.getInstance(ENCRYPTION_ALGORITHM);
				PublicKey key = keyFactory.generatePublic(spec2);

				spec.publicKey = publicKeyString;

				Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM_MODE);
				cipher.init(Cipher.ENCRYPT_MODE, key);

				List<String> credentials = vcenterCredentialsDao.getCredentials();
				if (credentials != null) {
				    // Layout shared with the decrypting side in verifyVCenterCredentials and
				    // fetchVcenterInfoFromArray: username, a newline, then the password, at most
				    // 245 bytes in total.
				    String credentialsText = credentials.get(0) + '\n' + credentials.get(1);
				    byte[] encryptedBytes = cipher.doFinal(credentialsText.getBytes());
				    spec.encryptData = DatatypeConverter.printBase64Binary(encryptedBytes);
				}
				else {
				    // A null credentials list still sends the configure request, just without
				    // encrypted data.
				    spec.encryptData = null;
				}
			    vcConfigured = StringUtils.unstringify((String) ifAPI.configureVCCI(spec), Boolean.class);
			}
		} catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidKeySpecException | SQLException e) {
			_logger.error("Cannot send vCenter credentials to IntelliFlashArray ", e);
		}
		return vcConfigured; 
	}

    private int isVersionSupported(String version){
        //every version is accepted
        return 1;
    }

    /**
     * Fills thumbprint, version, display name, GUID name, FC support, credential status, floating
     * IPs, LUID map and share paths from the array. Every failure sets a status and throws
     * VCPException, mostly with code -1000007. When updateVCCredentials is false the finally block
     * writes the status to the existing row even after a failure.
     */
    private void populateIFAData(IntelliFlashArrayInfo intelliFlashArrayInfo, boolean updateVCCredentials) {
        Gson gson = new Gson();
        String msg = "";
        _logger.info("Populating info for Array: " + intelliFlashArrayInfo.ip);
        try {
            PluginHttpClient ifAPI = systemService.getAPIClient(intelliFlashArrayInfo);
            intelliFlashArrayInfo.thumbPrint = ifAPI.getThumbPrint();
            Object arrayInfoObj = ifAPI.getArrayInfo();
            // Any getArrayInfo result other than a JSON string is treated as an error and handled
            // by the VCPException catch below.
            if (!(arrayInfoObj instanceof String)) {
                _logger.info("Array info obj type : " + arrayInfoObj.getClass().toString());
                throw new VCPException("-1000007", "Error while getting array info");
            }
            // A key absent from the response yields null here; Boolean.valueOf(null) makes
            // fcSupported false.
            Map<String,String> arrayInfo = StringUtils.unstringify((String)arrayInfoObj,Map.class);
            intelliFlashArrayInfo.intelliFlashVersion = arrayInfo.get("ZEBI_GUI_VERSION");
            intelliFlashArrayInfo.displayName = arrayInfo.get("HOST_DISPLAY_NAME");
            intelliFlashArrayInfo.name = arrayInfo.get("INTELLIFLASH_ARRAY_GUID");
            intelliFlashArrayInfo.fcSupported = Boolean.valueOf(arrayInfo.get("FCSUPPORT"));
            _logger.debug("ZEBI_GUI_VERSION: " +  arrayInfo.get("ZEBI_GUI_VERSION"));
            _logger.debug("INTELLIFLASH_ARRAY_GUID: " +  arrayInfo.get("INTELLIFLASH_ARRAY_GUID"));
            _logger.debug("HOST_DISPLAY_NAME: " +  arrayInfo.get("HOST_DISPLAY_NAME"));
            _logger.debug("FCSUPPORT: " +  arrayInfo.get("FCSUPPORT"));

            // Has to run before verifyVCenterCredentials, which reads the version back from the
            // client to pick the request style.
            ifAPI.setIntelliFlashVersion(intelliFlashArrayInfo.intelliFlashVersion);
            
            boolean hasVcenterCred; String credentialError = "";
            try {
	            hasVcenterCred = verifyVCenterCredentials(ifAPI, updateVCCredentials);
            }
            catch (IFAZebiExceptionBean e) {
            	hasVcenterCred = false;
            	// find with the greedy group takes the text up to the last period, so a message
            	// ending in "Remote connection Failure to vc1.lab." yields host "vc1.lab"; with no
            	// match credentialError stays empty and only NO_VC_CREDENTIALS is shown.
            	Pattern pattern = Pattern.compile(".*Remote connection Failure to (.*)\\.");
                Matcher matcher = pattern.matcher(e.getMessage());
                if(matcher.find()) {
                	String host = matcher.group(1);
                	if(e.getCode().equals(ZebiErrorCode.EZEBI_HOST_UNREACHABLE)) {
                		credentialError = String.format(" (%s is %s).", host, Constants.HOST_NOT_REACHABLE);
                    }
                    else if(e.getCode().equals(ZebiErrorCode.EZEBI_PERMISSION_DENIED)) {
                    	credentialError = String.format(" (%s for %s).", Constants.INVALID_CRED, host);
                    }
                }
            }
            
            // isVersionSupported returns 1 for every input, so the status is decided by
            // hasVcenterCred alone.
            if(isVersionSupported(intelliFlashArrayInfo.intelliFlashVersion) < 0) {
                //we enforce IFA version compatibility
                throw new VCPException("-1000003", "Target IFA version too low. Minimum " + BASE_SUPPORTED_VERSION + " required. ");
            } else if(hasVcenterCred) {
                intelliFlashArrayInfo.status = Constants.GOOD;
            } else {
                // The status may carry the host detail, for example NO_VC_CREDENTIALS followed by
                // " (vc1 is ...).", so it is not always equal to a bare constant.
                intelliFlashArrayInfo.status = Constants.NO_VC_CREDENTIALS + credentialError;
            }

            // A PluginExceptionBean returned in place of the JSON list keeps its own code; any
            // other non-string result becomes -1000001.
            Object floatingIPsList = ifAPI.getFloatingIPList();
            if(!(floatingIPsList instanceof String)) {
                if(floatingIPsList instanceof PluginExceptionBean) {
                    throw new VCPException(((PluginExceptionBean) floatingIPsList));
                } else {
                    throw new VCPException("-1000001", "Error computing Target IFA floating IP list.");
                }
            }
            Type collectionType = new TypeToken<Collection<FloatingIP_V2_2>>() {}.getType();
            intelliFlashArrayInfo.floatingIPs = gson.fromJson((String) floatingIPsList, collectionType);

            // Both a parsed LuIDInfoObject and a PluginExceptionBean are handled; any other result
            // is reported as -1000002.
            Object lunIdMap = StringUtils.unstringify((String) ifAPI.fetchAllDiskLuIDs(),LuIDInfoObject.class);
            if (lunIdMap instanceof LuIDInfoObject) {
                intelliFlashArrayInfo.luIDMap = ((LuIDInfoObject)lunIdMap).luIDs;
            } else {
                if(lunIdMap instanceof PluginExceptionBean) {
                    throw new VCPException(((PluginExceptionBean) lunIdMap));
                } else {
                    throw new VCPException("-1000002", "Error computing Target IFA LUID maps for VMFS.");
                }
            }

            // Same handling as the LUID map, with -1000005 for an unexpected result.
            Object shareMap = StringUtils.unstringify((String) ifAPI.fetchAllSharepath(),SharePathInfoObject.class);
            if(shareMap instanceof SharePathInfoObject) {
                intelliFlashArrayInfo.shareDataPathMap = ((SharePathInfoObject)shareMap).sharePathMap;
            } else {
                if(shareMap instanceof PluginExceptionBean) {
                    throw new VCPException(((PluginExceptionBean) shareMap));
                } else {
                    throw new VCPException("-1000005", "Error computing Target IFA NFS share datapath maps.");
                }
            }

        } catch (SelsarioHttpProcessException e) {
            // HTTP failures whose cause is NoRouteToHostException are marked HOST_NOT_REACHABLE;
            // any other cause is marked FAILED.
            msg = VCPException.getMessageWDetails("Failed to connect to the array", e);
            _logger.error(msg, e);
            Throwable cause = e.getCause();
            if( cause instanceof NoRouteToHostException) {
                intelliFlashArrayInfo.status = Constants.HOST_NOT_REACHABLE;
            } else {
                intelliFlashArrayInfo.status = Constants.FAILED;
            }
            throw new VCPException("-1000007", msg);
            
        }catch(IFAZebiExceptionBean e) {
            // Credential errors raised inside verifyVCenterCredentials are already handled above,
            // so this catches Zebi errors from the other array calls; permission denied becomes
            // INVALID_CRED.
            msg = VCPException.getMessageWDetails("Failed to connect to the array.", e);
            if(e.code.equals(ZebiErrorCode.EZEBI_PERMISSION_DENIED)){
                msg = VCPException.getMessageWDetails("Failed to connect to the array, please check the credentials.", e);
                intelliFlashArrayInfo.status = Constants.INVALID_CRED;
            } else {
                intelliFlashArrayInfo.status = Constants.FAILED;
            }
            _logger.error(msg, e);
            throw new VCPException("-1000007", msg);
        }catch(VCPException ex) {
            // Caught before the generic Exception so VCPExceptions thrown in the try, such as
            // -1000001 or -1000005, are rethrown with their own code.
            msg = VCPException.getMessageWDetails("Error connecting to the array to retrieve array properties.", ex);
            _logger.error(msg, ex);
            intelliFlashArrayInfo.status = Constants.FAILED;
            throw ex;
        } catch(InvalidCertificateException ex) {
            // Certificate failures get FAILED_CERTIFICATE, which createIntelliFlashArray maps to
            // INVALID_CERTIFICATE.
            msg = VCPException.getMessageWDetails("Failed to connect. Could not reach the array due to a certificate error.", ex);
            _logger.error(msg, ex);
            intelliFlashArrayInfo.status = Constants.FAILED_CERTIFICATE;
            throw new VCPException("-1000007", msg);
            
        
        } catch(Exception ex) {
            msg = VCPException.getMessageWDetails("Error connecting to the array to retrieve array properties.", ex);
            _logger.error(msg, ex);
            _logger.info("Exception type : " +  ex.getClass().getName());
            intelliFlashArrayInfo.status = Constants.FAILED;
            throw new VCPException("-1000007", msg);
        } finally {
        	// Only the update and refresh paths pass false, and for them the row already exists;
        	// errors while writing the status are ignored so they do not hide the original
        	// exception.
        	if(!updateVCCredentials) {
    			try {
    		    	intelliFlashDao.updateIFAStatus(intelliFlashArrayInfo.name, intelliFlashArrayInfo.status);
	            } catch(Exception e) {
					//ignore
		        }
	        }
        }
    }

    @Override
    public boolean updateIntelliFlashArray(URI intelliFlashArrayRef, IntelliFlashArrayInfo newInfo) throws SQLException {
        // Editing needs the same add privilege as creating.
        selsarioPrivilegeChecker.hasPermission(null, Constants.PRIVILEGE_IFA_ADD);
        return updateIFA(uriResolver.getId(intelliFlashArrayRef), newInfo);
    }

    @Override
    public boolean updateIFA(String name, IntelliFlashArrayInfo newInfo) throws SQLException {
        List<IntelliFlashArray> list = intelliFlashDao.queryIFAByKVPair("NAME", name);
        // An unknown name is an error here, unlike unregisterIFA, which only logs and returns
        // false.
        if (list.size() == 0) {
            throw new VCPException("-3000001", "Update failed. Cannot find target IFA array in DB: " + name);
        }
        IntelliFlashArray intelliFlashArray = list.get(0);
        IntelliFlashArrayInfo ifaInfo = intelliFlashArray.getInfoObject();

        if(newInfo.authentication != null) {
            if(newInfo.authentication != intelliFlashArray.getAuthentication()) {
                ifaInfo.authentication = newInfo.authentication;
                _logger.info("Updated IFA auth data for " + name);
            }
        }
        _logger.info("Updated IFA metadata for " + name);
        populateIFAData(ifaInfo, false);
        intelliFlashDao.updateIFA(ifaInfo);

        // Each child table is replaced by deleting the array's rows and saving the freshly read
        // ones, so removed IPs, LUIDs or paths do not linger.
        flipDao.deleteFLIPByIFA(ifaInfo.name);
        flipDao.saveFLIPByIFA(ifaInfo.floatingIPs, ifaInfo.name);

        luidDao.deleteLUIDByIFA(ifaInfo.name);
        luidDao.saveLUIDByIFA(ifaInfo.luIDMap, ifaInfo.name);

        nasDataPathDao.deleteDatapathByIFA(ifaInfo.name);
        nasDataPathDao.saveDatapathByIFA(ifaInfo.shareDataPathMap, ifaInfo.name);
        // Updates also re-mark the array as registered with the current vCenters; refreshIFA does
        // not do this.
        registerIFA(ifaInfo);
        return true;
    }

    @Override
    public boolean deleteIntelliFlashArray(URI intelliFlashArrayRef) throws SQLException {
        selsarioPrivilegeChecker.hasPermission(null, Constants.PRIVILEGE_IFA_REMOVE);
        return deleteIFA(uriResolver.getId(intelliFlashArrayRef));
    }

    @Override
    public boolean deleteIFA(String id) throws SQLException {
        List<String> args = new ArrayList<>();
        args.add(id);
        unregisterIFA(id);
        intelliFlashDao.deleteIFA(args);
        return true;

    }

    @Override
    public IntelliFlashArray locateIFA(URI uri) {
        return locateIFA(uriResolver.getId(uri));
    }

    @Override
    public IntelliFlashArray locateIFA(String alias) {
        return super.locateIFA(alias);
    }

    @Override
    public IntelliFlashArrayInfo[] retrieveAllIFA() {
        selsarioPrivilegeChecker.hasPermission(null, Constants.PRIVILEGE_IFA_LIST);
        // The list privilege is checked before the stored array infos are read.
        return intelliFlashDao.queryAllIFAInfo().toArray(new IntelliFlashArrayInfo[0]);
    }

    @Override
    public Object deleteAllIFA() throws SQLException {
        selsarioPrivilegeChecker.hasPermission(null, Constants.PRIVILEGE_IFA_REMOVE);
        // Clears the table by name with the remove privilege; the result is whatever the DAO
        // returns.
        return intelliFlashDao.deleteAll("SELSARIO_INTELLIFLASH_DATA");
    }

    @Override
    public DatastoreInfoObject[] getAllDSOnIFA(String ifaId) {
        return null;
    }

	@Override
	public boolean registerIFA(IntelliFlashArrayInfo intelliFlashArrayInfo) {
	    PluginHttpClient ifAPI = null;
        VMwareServerQuerySpec spec = null;
		try {
            ifAPI = systemService.getAPIClient(intelliFlashArrayInfo);
            spec = new VMwareServerQuerySpec();
            getVCenterIPandUuid(spec);
            ifAPI.setArrayRegistered(spec);
            _logger.info("Array  [" + intelliFlashArrayInfo.name + "] set as registered.");
            return true;
        } catch (IFAZebiExceptionBean e) {
            if(ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND == e.code) {
                _logger.warn(e.message);
            } else {
                _logger.error("Error while setting array as registered " + " ", e);
            }
        } catch (Throwable e) {
            _logger.error("Error while setting array as registered", e);
        }
        return false;
	}

    @Override
    public boolean unregisterIFA(String name) {
        PluginHttpClient ifAPI = null;
        VMwareServerQuerySpec spec = null;
        try {
            List<IntelliFlashArray> list = intelliFlashDao.queryIFAByKVPair("NAME", name);
            if (list.size() == 0) {
                _logger.error("Unable to locate IFA info to set array as not registered " + " ");
                return false;
            }

            IntelliFlashArray intelliFlashArray = list.get(0);
            IntelliFlashArrayInfo intelliFlashArrayInfo = intelliFlashArray.getInfoObject();

            ifAPI = systemService.getAPIClient(intelliFlashArrayInfo);
            spec = new VMwareServerQuerySpec();
            getVCenterIPandUuid(spec);
            ifAPI.unsetArrayRegistered(spec);
            _logger.info("Array  [" + intelliFlashArrayInfo.name + "] set as not registered.");
            return true;
        } catch (IFAZebiExceptionBean e) {
            if(ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND == e.code) {
                _logger.warn(e.message);
            } else {
                _logger.error("Error while setting array as not registered " + " ", e);
            }
        } catch (Throwable e) {
            _logger.error("Error while setting array as not registered", e);
        }
        return false;
    }

	@Override
	public boolean refreshIFA(String name) throws SQLException {
	    IntelliFlashArray ifa = locateIFA(name);
	    IntelliFlashArrayInfo ifaInfo = new IntelliFlashArrayInfo(ifa);
	    
        populateIFAData(ifaInfo, false);
        intelliFlashDao.updateIFA(ifaInfo);
         
        flipDao.deleteFLIPByIFA(ifaInfo.name);
        flipDao.saveFLIPByIFA(ifaInfo.floatingIPs, ifaInfo.name);
         
        luidDao.deleteLUIDByIFA(ifaInfo.name);
        luidDao.saveLUIDByIFA(ifaInfo.luIDMap, ifaInfo.name);
         
        nasDataPathDao.deleteDatapathByIFA(ifaInfo.name);
        nasDataPathDao.saveDatapathByIFA(ifaInfo.shareDataPathMap, ifaInfo.name);
         
        return true;    
	}

    @Override
    public void refreshAllIFA() {
        try {
            selsarioPrivilegeChecker.hasPermission(null, Constants.PRIVILEGE_IFA_ADD);
        } catch(PluginExceptionBean e) {
            if(e.code == PluginExceptionCode.NO_PERMISSION.getId()) {
                return;//User does not have permission for this, so we just don't do anything
            }
            _logger.error("User has no permission to refresh array information");
            throw e;
        }
        try {
            _logger.info("Starting refresh of arrays");
            vcenters = sessionService.getCurrentServers();
            List<IntelliFlashArray> intelliFlashArrays = intelliFlashDao.queryAllIFA();
            for(IntelliFlashArray intelliFlashArray : intelliFlashArrays) {
                try {
                    _logger.info(String.format("Starting refresh of array: %s, IP: %s", intelliFlashArray.getName(), intelliFlashArray.getIp()));
                    // An empty info has null authentication, so updateIFA keeps the stored one.
                    this.updateIFA(intelliFlashArray.getName(), new IntelliFlashArrayInfo());
                } catch (Exception e) {
                    _logger.error("Exception while trying to refresh information of array " + intelliFlashArray.getIp(), e);
                }
            }
        } catch (Exception e) {
            _logger.error("Exception while trying to refresh information of all arrays", e);
        }
        _logger.info("Completed refresh of arrays");
    }

    @Override
    public Map<String, Object> handleIntelliFlashArrayActions(String actionUid, URI objectRef, String json) throws Exception {
        ActionResult actionResult = new ActionResult(actionUid, "selsario-vcplugin-1_1-bundle");
        IntelliFlashArrayInfo intelliFlashArrayInfo = null;
        if(json != null) {
            Gson gson = new Gson();
            intelliFlashArrayInfo = gson.fromJson(json, IntelliFlashArrayInfo.class);
        } else if(!actionUid.equals("com.selsario.deleteIntelliFlashArray") && !actionUid.equals("com.selsario.fetchVcenterCredentialsFromArray")) {
            _logger.error("Missing json data for " + actionUid);
            return null;
        }

        if(actionUid.equals("com.selsario.editIntelliFlashArray")) {
            boolean result =  updateIntelliFlashArray(objectRef, intelliFlashArrayInfo);
            actionResult.setObjectChangedResult(result, "editAction.notFound");

        } else if(actionUid.equals("com.selsario.deleteIntelliFlashArray")) {
            boolean result = deleteIntelliFlashArray(objectRef);
            actionResult.setObjectDeletedResult(result, "deleteAction.notFound");

        } else if (actionUid.equals("com.selsario.createIntelliFlashArray")) {
            Object result = createIntelliFlashArray(intelliFlashArrayInfo);
            // A null URI is reported as a name-taken error quoting the array IP.
            if(result != null)
                actionResult.setObjectAddedResult((URI)result, "selsario:IntelliFlashArray", null);
            else {
                String[] params = {intelliFlashArrayInfo.ip};
                actionResult.setErrorMessage("createAction.nameTaken", params);
            }
        } else if (actionUid.equals("com.selsario.fetchVcenterCredentialsFromArray")) {
            boolean result = fetchVcenterInfoFromArray(objectRef, intelliFlashArrayInfo);
            actionResult.setObjectChangedResult(result, "editAction.notFound");
        }

        return actionResult.getJsonMap();
    }

	public void setNasDataPathDao(NasDataPathDao nasDataPathDao) {
		this.nasDataPathDao = nasDataPathDao;
	}

    public void setSessionService(SelsarioSessionService sessionService) {
        this.sessionService = sessionService;
    }

	public void setSystemService(SystemService systemService) {
		this.systemService = systemService;
	}

    /**
     * Besides storing the DAO, this seeds the credential cache under the lock; if loading fails
     * the cache stays empty, so the first pulled credentials always differ and are written.
     */
    public void setVcenterCredentialsDao(VcenterCredentialsDao vcenterCredentialsDao) {
        this.vcenterCredentialsDao = vcenterCredentialsDao;

        synchronized (vcCredentialsLock) {//load stored vc credentials
            try {
                List<String> credentials = vcenterCredentialsDao.getCredentials();
                if (credentials != null) {
                    vCenterUsername = credentials.get(0);
                    vCenterPassword = credentials.get(1);
                }
            } catch (Exception ex) {
                _logger.error("Error while getting vCenter details : " + ex.getMessage());
            }
        }
    }

    public boolean fetchVcenterInfoFromArray(URI intelliFlashArrayRef, IntelliFlashArrayInfo newInfo) throws SQLException, IllegalBlockSizeException {
        String name = uriResolver.getId(intelliFlashArrayRef);
        return fetchVcenterInfoFromArray(name, newInfo);
    }

    /**
     * Pull-only credential fetch for the UI action. It asks the array about the session's servers
     * and instance GUID, and any error there counts as no credentials. The decrypted pair is
     * written straight to the DAO without the cache comparison, so vCenterUsername and
     * vCenterPassword are left unchanged.
     */
    public boolean fetchVcenterInfoFromArray(String name, IntelliFlashArrayInfo newInfo) {
        List<IntelliFlashArray> list = intelliFlashDao.queryIFAByKVPair("NAME", name);
        if (list.size() == 0) {
            throw new VCPException("-3000001", "Update failed. Cannot find target IFA array in DB: " + name);
        }
        IntelliFlashArray intelliFlashArray = list.get(0);

        PluginHttpClient ifAPI = systemService.getAPIClient(intelliFlashArray);
        VMwareServerQuerySpec spec = new VMwareServerQuerySpec();
        spec.vcenters = this.sessionService.getCurrentServers();
        // Sets vcenterInstanceUuid as well, which getVCenterIPandUuid leaves unset.
        spec.vcenterInstanceUuid = this.sessionService.getCurrentServerGuid();

        boolean credentialsExistInArray;
        try {
            credentialsExistInArray = StringUtils.unstringify((String) ifAPI.isVCCIConfigured(spec), Boolean.class);
        } catch(Exception e) {
            credentialsExistInArray = false;
        }

        if(credentialsExistInArray) {
            try {
                String specName = this.sessionService.CreateCustomSpecForCredential();
                if(!StringUtils.isNullOrEmpty(specName)) {
                    KeyPairGenerator kpg = KeyPairGenerator.getInstance(ENCRYPTION_ALGORITHM);
                    kpg.initialize(ENCRYPTION_KEYSIZE);
                    KeyPair kp = kpg.generateKeyPair();
                    PublicKey publicKey = kp.getPublic();
                    spec.publicKey = DatatypeConverter.printBase64Binary(publicKey.getEncoded());
                    spec.encryptData = specName;
                    boolean valueReady = StringUtils.unstringify((String) ifAPI.shareVCCI(spec), Boolean.class);
                    String encrypted = sessionService.GetCustomSpecEncryptionKey(!valueReady, specName);

                    // When the array has not shared the value the result is false, even though
                    // credentials exist on the array.
                    if(valueReady) {
                        Cipher decryptCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM_MODE);
                        decryptCipher.init(Cipher.DECRYPT_MODE, kp.getPrivate());
                        byte[] decryptedBytes = decryptCipher.doFinal(DatatypeConverter.parseBase64Binary(encrypted));
                        String decrypted = new String(decryptedBytes);
                        String[] split = decrypted.split("\n");
                        String username = split[0];
                        String password = split[1];
                        return vcenterCredentialsDao.insertCredentials(username, password);
                    } else {
                        return false;
                    }

                }
            } catch(NoSuchAlgorithmException | BadPaddingException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException e) {
                // Crypto failures are logged with the array IP and the method returns false.
                _logger.error("Unable to fetch credentials from array " + intelliFlashArray.getIp());
            }
        }
        return false;
    }

    @Override
    public void uninstallSelsarioLegacyPlugin(IntelliFlashArrayInfo intelliFlashArrayInfo) {
        PluginHttpClient ifAPI = null;
        VMwareServerQuerySpec spec = null;
        try {
            ifAPI = systemService.getAPIClient(intelliFlashArrayInfo);
            spec = new VMwareServerQuerySpec();
            getVCenterIPandUuid(spec);
            ifAPI.uninstallSelsarioLegacyPlugin(spec);
            _logger.info("Selsario legacy plugin(s) uninstalled successfully from  IFA [ " + intelliFlashArrayInfo.name + " ]");
        } catch (IFAZebiExceptionBean e) {
            if(ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND == e.code) {
                _logger.warn(e.message);
            } else {
                _logger.error("Error while calling uninstallSelsarioLegacyPlugin, Message:->  ", e);
            }
        } catch (Throwable e) {
            _logger.error("Error while calling uninstallSelsarioLegacyPlugin, Message:->  ", e);
        }
    }
    
    /**
     * Only spec.vcenters is set. It returns false when the session lookup throws and the list
     * saved by refreshAllIFA, possibly null, is used instead; no caller in this class reads the
     * result.
     */
    private boolean getVCenterIPandUuid(VMwareServerQuerySpec spec) {
        try {
            spec.vcenters = this.sessionService.getCurrentServers();
            return true;
        } catch (Exception e) {
            //fall back to the vCenters stored by the last refresh
            spec.vcenters = vcenters;
            return false;
        }
    }
}
