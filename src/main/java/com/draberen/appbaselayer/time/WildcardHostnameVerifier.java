package com.draberen.appbaselayer.time;

import android.text.TextUtils;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class WildcardHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        boolean verify = false;
        try {
            Certificate[] certs = session.getPeerCertificates();
            // The first certificate in the peer chain is the server's own.
            X509Certificate x509 = (X509Certificate) certs[0];
            String dn = x509.getSubjectDN().getName();
            // Common name of the first RDN, without its "CN=" prefix
            String domain = dn.split(",")[0].substring(3);
            // Only a certificate whose CN is exactly this wildcard name is accepted. A DN too
            // short for the substring throws and yields false.
            if ("*.vendor.example".equals(domain) && matchHostname(hostname, domain)) {
                verify = true;
            }
            return verify;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean matchHostname(String host, String name) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(name)) {
            return false;
        }
        // Only the pattern is lowercased; the host is compared as given.
        String domain = name.toLowerCase(Locale.US);
        if (!domain.contains("*")) {
            return host.equals(domain);
        }
        // A host equal to the part after "*." matches here, for example "vendor.example".
        if (domain.startsWith("*.") && host.equals(domain.substring(2))) {
            return true;
        }
        // A wildcard after the first dot, or a pattern with no dot at all, is refused.
        int wildcardIndex = domain.indexOf('*');
        if (wildcardIndex > domain.indexOf('.')) {
            return false;
        }
        if (!host.regionMatches(0, domain, 0, wildcardIndex)) {
            return false;
        }
        int suffixStart = wildcardIndex + 1;
        int suffixLength = domain.length() - suffixStart;
        return host.regionMatches(host.length() - suffixLength, domain, suffixStart, suffixLength);
    }
}
