/*
 * Builds a new set of Apache HttpClient parameters with a 3-second connect timeout and a 20-second
 * socket read timeout.
 */
package ch.calrerix.notfall.android.util;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientUtils {

    private static final int CONNECTION_TIMEOUT_MILLIS = 3000;

    private static final int SOCKET_TIMEOUT_MILLIS = 20000;

    public static HttpParams getHttpClientParams(){
        // A new BasicHttpParams on each call, so callers can change their own instance without
        // affecting others.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT_MILLIS);

        return httpParams;
    }

}
