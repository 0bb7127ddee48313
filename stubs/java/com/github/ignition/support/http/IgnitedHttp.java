// Stand-in for ignition's IgnitedHttp: ignition is not served. Plain HttpURLConnection requests.
package com.github.ignition.support.http;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;

public class IgnitedHttp {

    /** Thrown by send() when the status is not one of the expected codes. */
    private static class HttpResponseException extends ConnectException {
        HttpResponseException(int statusCode) {
            super("Unexpected HTTP status " + statusCode);
        }
    }

    /** One request: a failed connection is tried again up to retries times. */
    public static class Request {
        private final String method, url;
        private final HttpEntity entity;
        private final boolean cached;
        private int retries;
        private int[] expected;

        Request(String method, String url, HttpEntity entity, boolean cached) {
            this.method = method;
            this.url = url;
            this.entity = entity;
            this.cached = cached;
        }

        public Request retries(int n) {
            retries = n;
            return this;
        }

        public Request expecting(int... codes) {
            expected = codes;
            return this;
        }

        public IgnitedHttpResponse send() throws ConnectException {
            IOException last = null;
            for (int i = 0; i <= retries; i++) {
                try {
                    return attempt();
                } catch (HttpResponseException e) {
                    throw e;
                } catch (IOException e) {
                    last = e;
                }
            }
            if (last instanceof ConnectException) {
                throw (ConnectException) last;
            }
            ConnectException e = new ConnectException(method + " " + url + " failed: " + last);
            e.initCause(last);
            throw e;
        }

        private IgnitedHttpResponse attempt() throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                c.setUseCaches(cached);
                c.setRequestMethod(method);
                if (entity != null) {
                    c.setDoOutput(true);
                    if (entity.getContentType() != null) {
                        c.setRequestProperty("Content-Type", entity.getContentType().getValue());
                    }
                    OutputStream out = c.getOutputStream();
                    entity.writeTo(out);
                    out.close();
                }
                IgnitedHttpResponse resp = new IgnitedHttpResponse(c);
                if (expected != null) {
                    boolean ok = false;
                    for (int code : expected) {
                        ok |= code == resp.getStatusCode();
                    }
                    if (!ok) {
                        throw new HttpResponseException(resp.getStatusCode());
                    }
                }
                return resp;
            } finally {
                c.disconnect();
            }
        }
    }

    public IgnitedHttp() {
    }

    public IgnitedHttp(Context context) {
    }

    /** cached lets the connection use a response cache, if one is installed. */
    public Request get(String url, boolean cached) {
        return new Request("GET", url, null, cached);
    }

    public Request post(String url, HttpEntity entity) {
        return new Request("POST", url, entity, false);
    }

    public Request delete(String url) {
        return new Request("DELETE", url, null, false);
    }
}
