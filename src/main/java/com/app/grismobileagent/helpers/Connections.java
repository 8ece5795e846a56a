/*
 * Answers whether the device can reach the internet by sending HEAD requests to a fixed list of
 * hosts and stopping at the first one that answers. Each host's result, true or false, is stored
 * in the shared Cache for its default lifetime. Repeated checks within that window therefore make
 * no network call.
 */
package com.app.grismobileagent.helpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Connections {

    private static final String[] mInternetHosts = {
        "https://telegram.org/",
        "https://google.com",
    };

    public static boolean checkInternetConnection() {

        // Hosts are tried in array order, and if every one fails the method returns false.
        for (String host: mInternetHosts)
            if (isHostReachable(host))
                return true;

        return false;
    }

    public static boolean isHostReachable(String host) {

        // get from cache
        Cache cache = Cache.getInstance();
        Object r = cache.get(host);

        if (r == null) {
            // The result is cached as a boxed Boolean, and a stored false is non-null too, so a
            // failed check is also remembered until it expires.
            r = isHostReachableNoCache(host);
            cache.put(host, r);
        }

        return (boolean) r;
    }

    public static boolean isHostReachableNoCache(String host) {

        boolean result = false;
        try {
            URL url = new URL(host);

            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "userAgent");
            urlc.setRequestMethod("HEAD");
            urlc.setRequestProperty("Connection", "close");
            // Connecting waits at most 2 seconds and each read waits at most 5 seconds.
            urlc.setConnectTimeout(2000);
            urlc.setReadTimeout(5000);

            try {

                urlc.connect();
                int urlcResponseCode = urlc.getResponseCode();
                // Only 200 or 304 counts as reachable; a redirect or any other status gives false.
                boolean reachable =  (urlcResponseCode == HttpURLConnection.HTTP_OK || urlcResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED);

                if (reachable) {
                    urlc.disconnect();
                    result = true;
                }else{
                    result = false;
                }

            } catch (Exception e) {
                result = false;
            }

        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
