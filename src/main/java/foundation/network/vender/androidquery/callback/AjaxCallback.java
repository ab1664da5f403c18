package foundation.network.vender.androidquery.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One form POST. url/type/params describe the request; async() sends it off the UI thread and
 * calls callback(url, reply, status) on the UI thread, with a null reply on any failure.
 */
public class AjaxCallback<T> {
    private static final int TIMEOUT_MS = 30000;
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4);

    private String url;
    private Class<T> type;
    private Map<String, ?> params;
    private AjaxStatus status = new AjaxStatus();

    /**
     * The reply as received (typed Object so a mock may store the raw text).
     */
    public Object result;

    public AjaxCallback<T> url(String url) {
        this.url = url;
        return this;
    }

    public AjaxCallback<T> type(Class<T> type) {
        this.type = type;
        return this;
    }

    public AjaxCallback<T> params(Map<String, ?> params) {
        this.params = params;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public AjaxStatus getStatus() {
        return status;
    }

    /**
     * Called on the UI thread with the reply, or null if the request or its parsing failed.
     */
    public void callback(String url, T object, AjaxStatus status) {
    }

    /**
     * Posts the params form-encoded to requestUrl.
     */
    public void async(final String requestUrl) {
        final Handler handler = new Handler(Looper.getMainLooper());
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                T reply = null;
                status = new AjaxStatus(AjaxStatus.NETWORK_ERROR, null);
                try {
                    reply = transform(post(requestUrl));
                } catch (IOException e) {
                    status = new AjaxStatus(status.getCode(), e.toString());
                } catch (JSONException e) {
                    status = new AjaxStatus(AjaxStatus.TRANSFORM_ERROR, e.getMessage());
                }
                final T object = reply;
                result = object;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback(url, object, status);
                    }
                });
            }
        });
    }

    private String post(String requestUrl) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        byte[] data = form.toString().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            int code = conn.getResponseCode();
            status = new AjaxStatus(code, conn.getResponseMessage());
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            in.close();
            return buffer.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    @SuppressWarnings("unchecked")
    private T transform(String body) throws JSONException {
        if (type == null || type == String.class) {
            return (T) body;
        }
        if (type == JSONObject.class) {
            return (T) new JSONObject(body);
        }
        throw new JSONException("unsupported reply type " + type.getName());
    }
}
