package kd.bos.dc.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Calls the management centre's API at the system property mc.server.url.
 */
public class MCApiUtil {

    /**
     * Posts the data as JSON to mc.server.url + api with the headers, accepting the given type,
     * and answers the reply's body; timeout in milliseconds for connecting and for reading.
     */
    public static String callMcApiService(String api, String accept, Map<String, String> header, Map<String, Object> data,
            int timeout) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("mc.server.url") + api).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setDoOutput(true);
            con.setRequestProperty("Accept", accept);
            for (Map.Entry<String, String> entry : header.entrySet()) {
                con.setRequestProperty(entry.getKey(), entry.getValue());
            }
            try (OutputStream out = con.getOutputStream()) {
                out.write(SerializationUtils.toJsonString(data).getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    body.write(buf, 0, n);
                }
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            con.disconnect();
        }
    }
}
