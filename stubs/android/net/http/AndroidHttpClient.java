/*
 * Stand-in for the platform's android.net.http.AndroidHttpClient, which is in neither
 * android-all nor any served package. It has only the members this app calls and hands the
 * work on to Apache httpclient 4.5's DefaultHttpClient, as the platform's class did, with
 * redirects left to the caller as the platform's newInstance sets them.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

    private final DefaultHttpClient client = new DefaultHttpClient();

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient androidHttpClient = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(androidHttpClient.client.getParams(), userAgent);
        // Unlike the platform's newInstance, this sets no one-minute connection and socket
        // timeouts.
        HttpClientParams.setRedirecting(androidHttpClient.client.getParams(), false);
        return androidHttpClient;
    }

    public HttpParams getParams() {
        return client.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public void close() {
        client.getConnectionManager().shutdown();
    }
}
