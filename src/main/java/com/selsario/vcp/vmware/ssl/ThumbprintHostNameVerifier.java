package com.selsario.vcp.vmware.ssl;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Custom hostname verifier that skips hostname verification of the
 * target server of the connection.
 *
 * Instead of verifying the hostname, the certificate thumbprint is checked
 * with the help of the ThumbprintTrustManager.
 */
public class ThumbprintHostNameVerifier implements HostnameVerifier {

    /**
     * Accepts the session only if its first peer certificate is X.509 and passes the thumbprint
     * check.
     */
    @Override
    public boolean verify(String s, SSLSession sslSession) {
        try {
            Certificate[] peerCerts = sslSession.getPeerCertificates();
            // A missing, empty or non-X.509 chain is rejected before the thumbprint is checked.
            if (peerCerts == null || peerCerts.length == 0
                    || !(peerCerts[0] instanceof X509Certificate))
                return false;
            verify(s, (X509Certificate) peerCerts[0]);
            return true;
        } catch (SSLException e) {
            return false;
        }
    }

    /**
     * Converts the trust manager's CertificateException into an SSLException, keeping only its
     * message.
     */
    private void verify(String hostName, X509Certificate peerCert) throws SSLException {
        try {
            ThumbprintTrustManager.checkThumbprint(peerCert);
        } catch (CertificateException e) {
            throw new SSLException(e.getMessage());
        }
    }
}
