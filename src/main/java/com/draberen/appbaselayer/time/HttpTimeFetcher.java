/*
 * Estimates network time from one GET to a fixed HTTPS endpoint that answers 204, using the
 * server's Date header. elapsedRealtime is read before and after; half the round trip is added to
 * Date, anchored at the receive moment. Any failure, other status or slow reply returns null.
 */
package com.draberen.appbaselayer.time;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

class HttpTimeFetcher extends TimeFetcher {
    public HttpTimeFetcher() {
        super("http", "https://connectivitycheck.vendor.example/generate_204");
    }

    /**
     * Null key and trust managers make init use the platform defaults; an exception here is
     * printed and the request still goes ahead.
     */
    private static void configureSsl(HttpsURLConnection urlConnection) {
        if (urlConnection == null) {
            return;
        }
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            urlConnection.setHostnameVerifier(new WildcardHostnameVerifier());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ReferenceTime fetchTime() {
        HttpURLConnection urlConnection = null;
        String url = getUrl();
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            URL connectivityURL = new URL(url);
            // elapsedRealtime is monotonic and counts through sleep, so wall-clock changes don't
            // skew the delay or the anchor.
            long localSend = SystemClock.elapsedRealtime();
            if (connectivityURL.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connectivityURL.openConnection();
                urlConnection = httpsConnection;
                configureSsl(httpsConnection);
            } else {
                urlConnection = (HttpURLConnection) connectivityURL.openConnection();
            }
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            urlConnection.setDoInput(true);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Connection", "Close");
            urlConnection.connect();
            long date = urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT ? urlConnection.getHeaderFieldDate("Date", -1L) : -1L;
            long localRecv = SystemClock.elapsedRealtime();
            long requestDelay = localRecv - localSend;
            if (date == -1 || requestDelay > 5000L) {
                return null;
            }
            // Assuming Date was stamped midway, for Date 1,000,000 and a 400 ms round trip the
            // base is 1,000,200, valid at localRecv.
            return new ReferenceTime(date + (requestDelay / 2), localRecv);
        } catch (Exception ex) {
            Log.e("TimeProvider", "Failed to fetch server time with ex: " + ex);
            ex.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
