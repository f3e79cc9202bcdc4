/*
 * Accepts a peer certificate chain only when the SHA-1 digest of its first certificate's encoding,
 * written as uppercase hex, is in a static set filled through addThumbprint and shared by every
 * instance. The client and server checks both run this one test, and a miss throws
 * CertificateException.
 */
package com.selsario.vcp.vmware.ssl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts exactly the certificates whose SHA-1 thumbprint was registered with addThumbprint.
 */
public class ThumbprintTrustManager implements X509TrustManager {

	private static final Set<String> thumbprints = ConcurrentHashMap.newKeySet();

	// "AA:BB:..." or "aabb..."
	public static void addThumbprint(String thumbprint) {
		// Entries are stored normalized so that colon-separated and lowercase forms match the
		// computed one, e.g. "0f:1e" becomes "0F1E".
		thumbprints.add(normalize(thumbprint));
	}

	public static void checkThumbprint(X509Certificate cert) throws CertificateException {
		String thumbprint;
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
				// Two uppercase hex digits per byte with no separator, the same form that
				// normalize gives registered values.
				sb.append(String.format("%02X", b));
			}
			thumbprint = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateException(e);
		}
		if (!thumbprints.contains(thumbprint)) {
			throw new CertificateException("Certificate thumbprint " + thumbprint + " is not trusted");
		}
	}

	private static String normalize(String thumbprint) {
		return thumbprint.replace(":", "").toUpperCase();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		checkThumbprint(chain[0]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		checkThumbprint(chain[0]);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
