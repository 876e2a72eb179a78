package com.welravex.blood.login;

import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for Facebook's Graph server, which the tests cannot reach. The tests run every
 * AsyncTask through execute: the app's run when started, while the Facebook SDK's request task is
 * not sent but answered through the SDK's own response reader: a "me" request with the profile of
 * the account signed in on the Facebook screen, any other as offline.
 */
final class FacebookGraph {

    static JSONObject me;

    private FacebookGraph() {
    }

    static void execute(Runnable work) {
        try {
            // the work an AsyncTask hands to its executor belongs to the task (its outer instance)
            Object task = field(work, "this$0");
            if (!(task instanceof GraphRequestAsyncTask)) {
                work.run();
                return;
            }
            GraphRequestBatch requests = (GraphRequestBatch) field(task, "requests");
            boolean answered = me != null && requests.size() == 1 && "me".equals(requests.get(0).getGraphPath());
            byte[] body = answered ? me.toString().getBytes(StandardCharsets.UTF_8) : null;
            GraphRequest.executeConnectionAndWait(new HttpURLConnection(new URL("https://graph.facebook.com/")) {
                @Override
                public int getResponseCode() throws IOException {
                    if (body == null) {
                        throw new IOException("no network");
                    }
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
            }, requests);
        } catch (ReflectiveOperationException | IOException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
