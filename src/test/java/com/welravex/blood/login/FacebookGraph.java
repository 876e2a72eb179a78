package com.welravex.blood.login;

import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for Facebook's Graph server, which the tests cannot reach: a "me" request is answered
 * with the profile of the account signed in on the Facebook screen; any other request fails as
 * it would offline. The SDK reads the answer as it reads a server's.
 */
@Implements(GraphRequest.class)
public class FacebookGraph {

    static JSONObject me;

    @Implementation
    protected static HttpURLConnection toHttpConnection(GraphRequestBatch requests) throws IOException {
        if (me == null || requests.size() != 1 || !"me".equals(requests.get(0).getGraphPath())) {
            throw new IOException("no network");
        }
        byte[] body = me.toString().getBytes(StandardCharsets.UTF_8);
        return new HttpURLConnection(new URL("https://graph.facebook.com/me")) {
            @Override
            public int getResponseCode() {
                return HTTP_OK;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }
}
