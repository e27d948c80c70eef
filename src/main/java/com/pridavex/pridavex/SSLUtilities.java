/*
 * Installs, as the process-wide HTTPS default, a socket factory from an SSL context built with
 * null managers, so the platform's default key and trust managers apply.
 */
package com.pridavex.pridavex;

import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class SSLUtilities {

    public static void use_system_trust() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // domyslna weryfikacja certyfikatow systemu
            sc.init(null, null, new SecureRandom());
            // Any failure is swallowed, leaving the previous default factory in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {}

    }


}
