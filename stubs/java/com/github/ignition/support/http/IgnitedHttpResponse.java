// Stand-in for ignition's IgnitedHttpResponse: ignition is not served. Status and body read at once.
package com.github.ignition.support.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class IgnitedHttpResponse {

    private final int status;
    private final byte[] body;

    IgnitedHttpResponse(HttpURLConnection c) throws IOException {
        status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        body = out.toByteArray();
    }

    public int getStatusCode() {
        return status;
    }

    public String getResponseBodyAsString() throws IOException {
        return new String(body, "UTF-8");
    }
}
