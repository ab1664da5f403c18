/*
 * Static HTTP helpers for calling the app's service and uploading file data. Form commands go
 * through post(Map), which checks connectivity, URL-encodes the fields plus the app version, posts
 * them to EnviromentConfig.serviceUrl() and wraps the JSON reply in an HttpResult. GETs and raw
 * byte or string bodies use an HttpURLConnection built by createURLConnection. Upload parts
 * (FdsPart) and completion PUTs use a fresh Apache HttpClient in
 * putDataByHttpClient(HttpRequestBase), which reports progress through the part's listener and
 * maps a 504 status to timeout JSON. Each helper returns the response body only for HTTP 200, and
 * IO failures are printed and become a null result.
 */
package foundation.fds;

import bootstrap.appContainer.ElephantApp;
import bootstrap.appContainer.EnviromentConfig;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;
import foundation.helper.NetUtil;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import module.utils.MultiLanguageUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

import uikit.component.Util;

public class HttpHelper {
    /**
     * These three factories only choose the method for createURLConnection, so each returns null
     * when the URL cannot be parsed or opened.
     */
    public static HttpURLConnection createPost(String url) {
        return createURLConnection(url, "POST");
    }

    public static HttpURLConnection createGet(String url) {
        return createURLConnection(url, "GET");
    }

    public static HttpURLConnection createPut(String url) {
        return createURLConnection(url, "PUT");
    }

    /**
     * The raw bytes become the PUT body; a null array leaves the request without any entity, so an
     * empty-bodied PUT is sent.
     */
    public static HttpPut createHttpPut(String url, byte[] data) {
        HttpPut httpPut = new HttpPut(url);
        if (data != null) {
            org.apache.http.entity.ByteArrayEntity entity = new org.apache.http.entity.ByteArrayEntity(data);
            httpPut.setEntity(entity);
        }

        return httpPut;
    }

    public static List<String> getPartPresignedUrlList(String uploadId, int partNumber) {
        String url = "";
        String jsonStr = getData(url);
        List<String> urlList = new ArrayList<>(partNumber);
        if (Util.isNotEmpty(jsonStr)) {

        }

        return urlList;
    }

    /**
     * The raw body of a GET on the URL is taken as the upload id as it stands, with no parsing; a
     * status other than 200 or an IO failure gives null.
     */
    public static String getUploadId(String url) {
        String result = getData(url);
        return result;
    }

    /**
     * Starts the mutable map of form fields sent with a service command: the command name, app
     * version and current language code; callers add their own fields before posting.
     */
    public static Map<String, Object> getPostParams(String cmd) {
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", cmd);
        params.put("version", Util.getAppVersionName());
        params.put("location", MultiLanguageUtil.getCurrentLang(ElephantApp.getInstance()).getCode());


        return params;
    }

    /**
     * Asks the service for presigned part URLs; a type of -1 or lower is left out of the request,
     * while completeMultiUpload always sends it.
     */
    public static HttpResult initMultiUpload(String filename, int partnumber, int type) {
        Map<String, Object> params = getPostParams("getpresignedurl");
        params.put("filename", filename);
        params.put("partnumber", partnumber);
        if (type > -1) {
            params.put("type", type);
        }

        return post(params);
    }

    public static HttpResult completeMultiUpload(String filename, String uploadId, int type) {
        Map<String, Object> params = getPostParams("completeuploadpart");
        params.put("filename", filename);
        params.put("uploadid", uploadId);
        params.put("type", type);


        return post(params);
    }

    /**
     * PUTs the whole body to the URL until one attempt returns non-null, giving reTryTime + 1
     * attempts at most; with reTryTime 2 there can be three PUTs, with pauses of 0, 100 and 200 ms
     * after failures.
     */
    public static CompleteResult completeMultiUploadToFds(String url, final byte[] data, final int type, int reTryTime) {
        final ObjWrapper<String> responseStr = new ObjWrapper<>();
        RetryAssistant.dealWithRetry(new RetryAssistant.Operation() {
            @Override
            public boolean call() {
                HttpPut httpPut = createHttpPut(url, data);
                // 1: video, 0: image
                if (type == 1) {
                    httpPut.addHeader("content-type", "video/mp4");
                } else if (type == 0) {
                    httpPut.addHeader("content-type", "image/png");
                }
                // Any type other than 0 or 1 sends no content-type header.
                responseStr.obj = putDataByHttpClient(httpPut);
                // A 504 status also yields non-null timeout JSON, so it ends the loop without
                // another attempt.
                return responseStr.obj != null;
            }
        }, reTryTime);


        // CompleteResult receives the last response, which is null if every attempt failed.
        return new CompleteResult(responseStr.obj);
    }


    /**
     * Returns an HttpResult whose code comes from the reply's "rval"; when offline, no request is
     * made and the code is -2.
     */
    public static HttpResult post(Map<String, Object> params) {
        HttpResult result;
        if (!NetUtil.checkNet(ElephantApp.getInstance())) {
            result = new HttpResult(HttpResult.noNetWorkMsg());
        } else {
            String responseData = post(EnviromentConfig.serviceUrl(), params);
            result = new HttpResult(responseData);
        }
        return result;
    }

    /**
     * The version field is written into the caller's map, so the map is changed; null or empty
     * params send the bare URL with no version.
     */
    public static String get(String url, Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        builder.append(url);
        if (params == null || params.size() == 0)
            return getData(builder.toString());

        params.put("version", Util.getAppVersionName());
        builder.append("?");
        for (Map.Entry<String, Object> item : params.entrySet()) {
            String key = item.getKey();
            Object valueObj = item.getValue();
            // Entries with a null key or value are left out of the query.
            if (key == null || valueObj == null) {
                continue;
            }

            String value;
            try {
                value = URLEncoder.encode(valueObj.toString(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                continue;
            }
            builder.append(key).append("=").append(value);
            builder.append("&");
        }

        // Drops the trailing '&': for {a=1} the builder holds "url?a=1&" and becomes "url?a=1". If
        // every entry was skipped, the '?' is removed instead.
        builder.deleteCharAt(builder.length() - 1);

        return getData(builder.toString());
    }

    public static String post(String url) {
        return post(url, null);
    }

    /**
     * Builds an x-www-form-urlencoded body; the first flag keeps '&' only between pairs. The
     * caller's map gains the version field, empty keys and null values are skipped, and null
     * params send an empty body.
     */
    public static String post(String url, Map<String, Object> params) {
        HttpURLConnection postConnection = createPost(url);
        StringBuilder paramSb = new StringBuilder();
        if (params != null) {
            boolean first = true;
            params.put("version", Util.getAppVersionName());
            for (String paramKey : params.keySet()) {
                if (Util.isNotEmpty(paramKey)) {
                    Object value = params.get(paramKey);
                    if (value != null) {
                        if (first) {
                            paramSb.append(paramKey);
                            first = false;
                        } else {
                            paramSb.append("&").append(paramKey);
                        }
                        // Only values are encoded; the single-argument URLEncoder.encode uses the
                        // platform default charset, and keys are appended unencoded.
                        paramSb.append("=").append(URLEncoder.encode(value.toString()));
                    }
                }
            }
        }

        String p = paramSb.toString();

        return postData(postConnection, p, "application/x-www-form-urlencoded");
    }

    public static String postData(String url, byte[] data) {
        return postData(url, data, "application/octet-stream");
    }

    public static String postData(String url, byte[] data, String contentType) {
        HttpURLConnection postConnection = createPost(url);

        return postData(postConnection, data, contentType);
    }

    /**
     * This overload uses HttpURLConnection with the given content type, while the one- and
     * two-argument putData go through HttpClient.
     */
    public static String putData(String url, byte[] data, String contentType) {
        HttpURLConnection putConnection = createPut(url);
        return postData(putConnection, data, contentType);
    }

    /**
     * Sends a PUT with no body, since putDataByHttpClient(String, byte[]) skips the entity for
     * null data.
     */
    public static String putData(String url) {
        return putData(url, null);
    }

    public static String putData(String url, byte[] data) {
        String result = putDataByHttpClient(url, data);

        return result;
    }

    public static String putData(FdsPart fdsPart) {
        String result = putDataByHttpClient(fdsPart);
        return result;
    }

    /**
     * Posts one part through HttpClient and rewrites a reply whose "rval" is 504 into
     * {"error_code":504}, so callers see the timeout under that key.
     */
    public static String postData(FdsPart fdsPart) {
        String result = postDataByHttpClient(fdsPart);

        JSONObject objData = Util.getJSONObject(result);
        if (objData != null) {
            int ret = objData.optInt("rval");
            // putDataByHttpClient returns {"rval":504} for an HTTP 504, and a 200 body carrying
            // rval 504 matches here too.
            if (ret == HttpResult.ERR_CODE_TIMEOUT) {
                result = "{\"error_code\":504}";
            }

        }

        return result;
    }

    /**
     * Runs any Apache request, PUT or POST, on a new client that is shut down afterwards. It
     * returns the body for status 200, HttpResult.timeout() for 504, and null for other statuses,
     * a cancelled upload or an IOException.
     */
    private static String putDataByHttpClient(final HttpRequestBase httpPut) {
        BasicHttpParams httpParameters = new BasicHttpParams();
        // A connection must open within 30 s, and the socket may wait 90 s for data, which leaves
        // room for large parts.
        int timeout = 30 * 1000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
        HttpConnectionParams.setSoTimeout(httpParameters, 90 * 1000);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpResponse httpResponse = null;
        HttpEntity entity = null;
        StatusLine statusLine = null; // 状态行
        String resultString = null;
        try {
            try {
                httpResponse = httpClient.execute(httpPut);
            } catch (CancelUploadException cancelUploadException) {
                // On cancel the request is aborted and httpResponse stays null, so the method
                // falls through and returns null.
                httpPut.abort();
                Log.e("FdsUpload", String.format("url =-> %s abort", httpPut.getURI()));
            }
            if (httpResponse != null) {
                statusLine = httpResponse.getStatusLine();
            }
            if (statusLine != null) {
                int state = statusLine.getStatusCode();
                Log.e("FdsUpload", String.format("statusLine code =-> %s, info =-> %s, url =-> %s", state, statusLine, httpPut.getURI()));
                // Only 200 is read; other 2xx codes such as 201 or 204 give null.
                if (state == HttpURLConnection.HTTP_OK) {
                    entity = httpResponse.getEntity();
                    if (entity != null) {
                        resultString = Util.convertInputStreamToString(entity.getContent());
                    }
                } else if (state == HttpResult.ERR_CODE_TIMEOUT) {
                    resultString = HttpResult.timeout();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The client is created per call, so its connection manager is shut down here on every
            // path to free its connections.
            httpClient.getConnectionManager().shutdown();
        }

        return resultString;
    }

    /**
     * Uploads one FdsPart by PUT; the entity streams the part and reports progress to the part's
     * upload listener.
     */
    private static String putDataByHttpClient(FdsPart fdsPart) {
        HttpPut httpPut = new HttpPut(fdsPart.url);
        // The content type is set only when the file goes up in a single part.
        if (fdsPart.params.partCount == 1) {
            // 0: image, 1: video
            if (fdsPart.params.mediaType == 0) {
                httpPut.addHeader("content-type", "image/png");
            } else if (fdsPart.params.mediaType == 1) {
                httpPut.addHeader("content-type", "video/mp4");
            }
        }
        // With no import of Apache's class, ByteArrayEntity here is the one in this package, built
        // from the part and a progress callback.
        ByteArrayEntity entity = new ByteArrayEntity(fdsPart, new OnPutListener() {
            OnUploadListener listener = fdsPart.config.uploadListener;
            int lastProgress;

            @Override
            public void transferred(String filePath, long total, long transferredSize) {
                if (listener != null) {
                    // Percent of the part sent, e.g. 512000 of 2048000 bytes gives 25. Since
                    // lastProgress starts at 0, a 0% report is never passed on, and repeated
                    // values are filtered out.
                    int progress = (int) (transferredSize * 100 / total);
                    Log.e("FdsUpload", String.format("upload progress =-> %s", progress));
                    if (progress != lastProgress) {
                        listener.onProgress(filePath, progress);
                        lastProgress = progress;
                    }
                }
            }
        });
        httpPut.setEntity(entity);
        String result = putDataByHttpClient(httpPut);
        return result;
    }

    /**
     * Same as the PUT version but sent as POST, with no content-type header, through the same
     * executor.
     */
    private static String postDataByHttpClient(FdsPart fdsPart) {
        HttpPost httpPost = new HttpPost(fdsPart.url);

        ByteArrayEntity entity = new ByteArrayEntity(fdsPart, new OnPutListener() {
            OnUploadListener listener = fdsPart.config.uploadListener;
            int lastProgress;

            @Override
            public void transferred(String filePath, long total, long transferredSize) {
                if (listener != null) {
                    int progress = (int) (transferredSize * 100 / total);
                    Log.e("FdsUpload", String.format("upload progress =-> %s", progress));
                    if (progress != lastProgress) {
                        listener.onProgress(filePath, progress);
                        lastProgress = progress;
                    }
                }
            }
        });
        httpPost.setEntity(entity);
        String result = putDataByHttpClient(httpPost);
        return result;
    }

    private static String putDataByHttpClient(String url, byte[] data) {
        HttpPut httpPut = new HttpPut(url);
        if (data != null) {
            org.apache.http.entity.ByteArrayEntity entity = new org.apache.http.entity.ByteArrayEntity(data);
            httpPut.setEntity(entity);
        }

        return putDataByHttpClient(httpPut);
    }

    /**
     * Sends a PUT over HttpURLConnection with the Proxy-Connection and User-Agent properties set
     * to null; the null content type means postData adds no Content-Type.
     */
    private static String putDataByHttpUrlConnection(String url, byte[] data) {
        HttpURLConnection httpURLConnection = createPut(url);
        httpURLConnection.setRequestProperty("Proxy-Connection", null);
        httpURLConnection.setRequestProperty("User-Agent", null);
        String result = postData(httpURLConnection, data, null);
        return result;
    }

    public static String postData(HttpURLConnection connection, byte[] data) {
        return postData(connection, data, "application/octet-stream");
    }

    /**
     * Writes the bytes as the request body and returns the response text for 200 only; a null
     * connection, another status or an IOException returns null.
     */
    public static String postData(HttpURLConnection connection, byte[] data, String contentType) {
        String result = null;
        if (connection != null) {
            if (Util.isNotEmpty(contentType)) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            try {
                connection.getRequestMethod();
                //	获取请求属性
                connection.getRequestProperties();
                // The connection must have doOutput set, as createURLConnection does for POST and
                // PUT, or getOutputStream fails.
                connection.connect();
                OutputStream os = connection.getOutputStream();
                os.write(data);
                os.flush();
                os.close();
                int state = connection.getResponseCode();
                connection.getResponseMessage();
                if (state == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    result = Util.convertInputStreamToString(is);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs whether or not an exception was thrown before it.
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Same flow for a string body. DataOutputStream.writeBytes keeps only the low byte of each
     * char, so the text must be ASCII; URL-encoded values meet this.
     */
    public static String postData(HttpURLConnection connection, String data, String contentType) {
        String result = null;
        if (connection != null) {
            if (Util.isNotEmpty(contentType)) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            try {
                //	连接服务器
                connection.connect();
                DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                os.writeBytes(data);
                os.flush();
                os.close();

                int state = connection.getResponseCode();
                if (state == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    result = Util.convertInputStreamToString(is);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                connection.disconnect();
            }
        }
        return result;
    }

    public static String getData(String url) {
        HttpURLConnection getConnection = createGet(url);

        return getData(getConnection);
    }

    /**
     * Connects, and returns the body text only for status 200; a null connection or an IOException
     * gives null, and the connection is always disconnected.
     */
    public static String getData(HttpURLConnection getConnection) {
        String result = null;
        if (getConnection != null) {
            try {
                getConnection.connect();
                int state = getConnection.getResponseCode();
                if (state == HttpURLConnection.HTTP_OK) {
                    InputStream is = getConnection.getInputStream();
                    result = Util.convertInputStreamToString(is);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                getConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Opens a connection with 30 s connect and read timeouts. A malformed URL, bad method or IO
     * failure is printed and yields null, which postData and getData treat as "no result".
     */
    private static HttpURLConnection createURLConnection(String u, String type) {
        try {
            URL url = new URL(u);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(type);
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);

            // Output is enabled only for methods that send a body, which the postData writers
            // need.
            if ("POST".equals(type) || "PUT".equals(type)) {
                connection.setDoOutput(true);
            }
            connection.setDoInput(true);
            return connection;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * HTTPS variant that trusts only the certificate embedded below. It builds an empty PKCS12
     * keystore from the "BC" provider, stores the PEM certificate under "trust", and gives a TLS
     * context built from that keystore to the connection. Any setup failure is printed and yields
     * null.
     */
    private static HttpURLConnection createHttpsURLConnection(String u, String type) {
        try {
            URL url = new URL(u);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
            // Loading with null stream and password creates an empty keystore ready for entries.
            keyStore.load(null, null);
            String cr = "-----BEGIN CERTIFICATE-----\n" +
                    "MIICdzCCAeACCQDO8yiPZIYtJDANBgkqhkiG9w0BAQsFADCBgDELMAkGA1UEBhMC\n" +
                    "Q04xEDAOBgNVBAgMB0JlaWppbmcxEDAOBgNVBAcMB0JlaWppbmcxDTALBgNVBAoM\n" +
                    "BG1hZHYxCzAJBgNVBAsMAklUMQ0wCwYDVQQDDARtYWR2MSIwIAYJKoZIhvcNAQkB\n" +
                    "FhNzdXBwb3J0QG1hZHYzNjAuY29tMB4XDTE4MDUxMTE5MjcwNVoXDTI4MDUwODE5\n" +
                    "MjcwNVowfzELMAkGA1UEBhMCQ04xEDAOBgNVBAgMB0JlaWppbmcxEDAOBgNVBAcM\n" +
                    "B0JlaWppbmcxDDAKBgNVBAoMA3N2MTEMMAoGA1UECwwDc3YxMQwwCgYDVQQDDANz\n" +
                    "djExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAbWFkdjM2MC5jb20wgZ8wDQYJKoZI\n" +
                    "hvcNAQEBBQADgY0AMIGJAoGBAOFkBcFoMjW/IElhvgvn30SB21YGTHj+NPL4KlpK\n" +
                    "PEWLL1q1rwQ0V80OsuohlVAx0Vun9chUW5YB84c1MgCUnfiTnmAzEp7goz8TLILl\n" +
                    "WpDoGo+1yV4VSWq7PvD1d+mDYnlD5BNS0DoLnA6hvpYaE97P7k/7NNqOKk19jNtg\n" +
                    "ZaB1AgMBAAEwDQYJKoZIhvcNAQELBQADgYEAEN7uRrXmKlSjlczqSp53iz1O0MfO\n" +
                    "xGWxF9vhvGUC3Tt/vmGOEnYXD9xVFDuLjAaw7pG1+9j8tV3E7xFhYnlLMIM56PZa\n" +
                    "V4unPuHsXCTGf/Mg4Nu3sGW1Bdchey96zBpiO7kgBpf4EwQwVrSUBgnn0sUtjuTy\n" +
                    "QcXUwRJ/vg+MXsw=\n" +
                    "-----END CERTIFICATE-----\n";
            InputStream is = new ByteArrayInputStream(cr.getBytes());

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The PEM text is parsed as an X.509 certificate and becomes the only trust anchor in
            // the keystore.
            Certificate certificate = certificateFactory.generateCertificate(is);
            keyStore.setCertificateEntry("trust", certificate);
            FilesUtils.close(is);

            //创建TrustManagerFactory
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            //用我们之前的keyStore实例初始化TrustManagerFactory,这样tmf就会信任keyStore中的证书
            tmf.init(keyStore);
            //通过TrustManagerFactory获取TrustManager
            TrustManager[] tms = tmf.getTrustManagers();

            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; the trust managers accept
            // only server chains leading to the stored certificate.
            sc.init(null, tms, new SecureRandom());
            connection.setSSLSocketFactory(sc.getSocketFactory());
            connection.setRequestMethod(type);
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);

            if ("POST".equals(type) || "PUT".equals(type)) {
                connection.setDoOutput(true);
            }

            connection.setDoInput(true);
            return connection;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return null;
    }
}
