/*
 * Downloads one URL into a temporary file and resumes from the bytes that file already holds by
 * sending an HTTP Range request. A task starts Pending, and run() moves it through Connecting and
 * Downloading. stop() and delete() change the same status from outside, and the copy loop checks
 * it before each write. The task is handed to the buffered output file as its Callback, and
 * onFlush turns each callback into a progress or completion event. Failures reach the DLListener
 * as Error values. URLs on the camera host are opened over a Wi-Fi network when one exists, and
 * the HTTPS one trusts an embedded certificate chosen by the camera's firmware version.
 */
package foundation.downloader.fresh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import bootstrap.appContainer.ElephantApp;

import com.zenrinex.madv.R;
import com.zenrinex.madv.common.BufferedRandomAccessFile;
import com.zenrinex.madv.connection.AMBARequest;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.model.MVCameraDevice;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import uikit.component.Util;

public class DLTask implements Runnable, BufferedRandomAccessFile.Callback {

    private static final String TAG = DLTask.class.getSimpleName();

    /**
     * Receives every lifecycle event of this task; its onStart result can also cancel the transfer
     * before any byte is read.
     */
    private DLListener mListenerEngine;

    /**
     * Shared mutable state: url, tmpDestPath, curLength (bytes on disk), length (total, 0 while
     * unknown) and curStatus, which other threads change through stop() and delete().
     */
    DLInfo  info;
    /**
     * Supplies the read and connect timeouts, which are passed straight to HttpURLConnection and
     * so are in milliseconds.
     */
    DLConfig    mConfig;

    /**
     * Forcing Pending here matters because run() does nothing from any other status.
     */
    public DLTask(DLInfo info, DLConfig config, DLListener listener) {
        this.info = info;
        this.info.curStatus = Status.Pending;
        mConfig = config;
        mListenerEngine = listener;
    }

    public enum Status{
        Idle,
        Pending,        // 执行队列等待
        Connecting,     // 正在连接服务器，等待服务器目标文件信息
        Downloading,
        Stop,
        /**
         * Set only in onFlush, just before onPreComplete; Complete follows only if the listener
         * left it unchanged.
         */
        PreComplete,
        Complete,
        Error,
        Delete,
    }

    /**
     * Each message is looked up once, when the enum is first loaded, so it stays in the language
     * active at that moment; several constants share the same download_error text.
     */
    public enum Error{
        CreateFileError(R.string.create_file_fail),
        ConnectError(R.string.connect_error),
        DownloadError(R.string.download_error),
        UrlEmptyError(R.string.download_error),
        SpaceNotEnoughError(R.string.no_more_usable_space),
        MediaSourceError(R.string.bad_file),
        OpenConnectionError(R.string.download_error),

        UnknownError(R.string.madv_errmsg_unknown_error),
        ;

        private String errorStr;
        Error(int id) {
            errorStr = Util.getString(id);
        }

        public String errorStr(){
            return this.errorStr;
        }
    }

    public Status getCurStatus() {
        return this.info.curStatus;
    }

    /**
     * Only flips the status: the copy loop exits at its next check, and the exception handler
     * reports no error for a stopped task.
     */
    void stop() {
        info.curStatus = Status.Stop;
    }

    /**
     * Removes the partial file as well, so a later run of the same URL starts from zero bytes.
     */
    void delete(){
        info.curStatus = Status.Delete;
        FilesUtils.delete(info.tmpDestPath);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DLTask dlTask = (DLTask) o;

        // Tasks are equal when their URLs are equal, which matches hashCode, so one URL maps to
        // one task in hashed collections.
        return info != null ? info.url.equals(dlTask.info.url) : dlTask.info == null;
    }

    @Override
    public int hashCode() {
        return info.url != null ? info.url.hashCode() : 0;
    }

    @Override
    public void run() {
        // A task that was stopped or deleted before its turn, or that has already run, exits here
        // without reporting anything.
        if(info.curStatus != Status.Pending)
            return ;

        // A null result means the temporary file could not be created; this is reported before any
        // connection is opened.
        File outputFile = FilesUtils.makeSure(info.tmpDestPath);
        if(outputFile == null){
            mListenerEngine.onError(DLTask.this, Error.CreateFileError);
            return;
        }
        info.curStatus = Status.Connecting;
        HttpURLConnection conn = null;
        BufferedInputStream inputStream = null;
        BufferedRandomAccessFile file = null;
        // The resume point is the size of the existing temporary file; for example, 1000 bytes
        // already on disk make the request ask for bytes from 1000 on.
        info.curLength = outputFile.length();

        try {
            // Only for the camera host on the two listed ports, and only on API 22 and above, is
            // an explicit network chosen; every other URL uses the default route.
            if((info.url.startsWith("http://" + AMBARequest.CAMERA_HOST + ":50422/") || info.url.startsWith("https://" + AMBARequest.CAMERA_HOST + ":443/")) && Build.VERSION.SDK_INT >= 22) {
                // 优先通过 WiFi 网络连接相机
                Network goodNetwork = null;
                ConnectivityManager manager = (ConnectivityManager) ElephantApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = manager.getAllNetworks();
                // The first network reported as TYPE_WIFI wins, so the camera is reached over
                // Wi-Fi even when another network is the default.
                for (Network network : networks) {
                    NetworkInfo networkInfo = manager.getNetworkInfo(network);
                    if (networkInfo != null && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                        goodNetwork = network;
                        break;
                    }
                }

                // Falls back to the default network when no Wi-Fi network exists.
                if (goodNetwork != null)
                    conn = (HttpURLConnection) goodNetwork.openConnection(new URL(info.url));
                else
                    conn = (HttpURLConnection) new URL(info.url).openConnection();
            } else {
                conn = (HttpURLConnection) new URL(info.url).openConnection();
            }

            // The embedded PEM is chosen by firmware: a connected camera whose fwVer is non-empty
            // and newer than the fixed version gets CA_CER_NEW. No camera, an empty fwVer or an
            // equal or older version gets CA_CER_OLD.
            if (info.url.startsWith("https://" + AMBARequest.CAMERA_HOST + ":443/")) {
                try {
                    InputStream cerStream = null;
                    MVCameraDevice device = MVCameraClient.getInstance().connectingCamera();
                    if (device != null && !TextUtils.isEmpty(device.fwVer) && compareVersion(device.fwVer, "1.3.106.114.5.18235") > 0) {
                        cerStream = new ByteArrayInputStream(CA_CER_NEW.getBytes());
                    } else {
                        cerStream = new ByteArrayInputStream(CA_CER_OLD.getBytes());
                    }

                    CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
                    Certificate cer = cerFactory.generateCertificate(cerStream);

                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                    // Loading with null creates an empty keystore, so the chosen certificate
                    // becomes its only trusted entry.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("trust", cer);

                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);

                    // The TLS context uses trust managers built from that one-entry keystore, so
                    // the server chain must lead to the embedded certificate.
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, tmf.getTrustManagers(), null);

                    FilesUtils.close(cerStream);

                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                    ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            return true;
                        }
                    });
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (CertificateException e1) {
                    e1.printStackTrace();
                } catch (NoSuchAlgorithmException e1) {
                    e1.printStackTrace();
                } catch (KeyStoreException e1) {
                    e1.printStackTrace();
                } catch (KeyManagementException e1) {
                    e1.printStackTrace();
                }
            }

            // With redirects off, any 3xx falls into the default branch below and is reported as
            // OpenConnectionError.
            conn.setInstanceFollowRedirects(false);
            conn.setReadTimeout(mConfig.readTimeOut);
            conn.setConnectTimeout(mConfig.connectTimeout);
            // No Range header on a fresh download, so the server answers 200 with the whole file.
            if(info.curLength > 0){
                conn.setRequestProperty("Range", String.format("bytes=%s-", info.curLength));
            }

            int resCode = conn.getResponseCode();
            switch (resCode){
                // Falls through on purpose: a 200 means the server ignored Range and sent the
                // whole file. Resetting curLength makes writing start at offset 0 and makes the
                // length sum below equal Content-Length.
                case HttpURLConnection.HTTP_OK:
                    info.curLength = 0;
                case HttpURLConnection.HTTP_PARTIAL:
                    // doing nothing

                    break;
                // 416 means the requested start is past the end. If the known total equals what is
                // on disk, the file is already complete and onFlush finishes it; otherwise the
                // stored data does not match the source.
                case 416:
                    if (info.curStatus == Status.Connecting) {
                        if (info.length > 0 && info.length == info.curLength) {
                            info.curStatus = Status.Downloading;
                            onFlush();
                        }else {
                            mListenerEngine.onError(DLTask.this, Error.MediaSourceError);
                        }
                    }
                    return ;
                default:
                    // Errors are reported only while still Connecting, so a task stopped meanwhile
                    // ends silently.
                    if(info.curStatus == Status.Connecting) {
                        mListenerEngine.onError(DLTask.this, Error.OpenConnectionError);
                    }
                    return ;
            }

            // Catches a stop() or delete() that arrived while the response was being awaited.
            if (info.curStatus != Status.Connecting)
                return ;

            String transferEncoding = conn.getHeaderField("transfer-encoding");
            // For a chunked response the total stays as it was. Otherwise total = remaining + on
            // disk; for example, 4000 remaining and 1000 on disk give 5000.
            if(transferEncoding == null || !transferEncoding.equalsIgnoreCase("chunked")){
                String contentLengthStr = conn.getHeaderField("Content-Length");
                if (contentLengthStr != null) {
                    long contentLength = Long.parseLong(contentLengthStr);
                    info.length = contentLength + info.curLength;
                }
            }
            // The server has nothing left to send, so completion is reported directly without
            // opening the output file.
            if (info.length > 0 && info.length == info.curLength) {
                mListenerEngine.onPreComplete(DLTask.this);

                info.curStatus = Status.Complete;
                mListenerEngine.onComplete(DLTask.this);
            }else {
                // The listener can refuse to start; returning here still runs the finally block,
                // which disconnects.
                if(!mListenerEngine.onStart(this)){
                    return;
                }
                // The network read buffer is 64 KiB (65536 bytes); the file writer buffers 512 KiB
                // (524288 bytes) and calls back into onFlush when it flushes.
                int bufferSize = 1024 * 64;
                inputStream = new BufferedInputStream(conn.getInputStream(), bufferSize);
                file = new BufferedRandomAccessFile(new RandomAccessFile(outputFile, "rwd"), 524288, DLTask.this);
                // Writes continue after the bytes already on disk, or at 0 after a 200 reset.
                file.seek(info.curLength);

                byte[] buffer = new byte[bufferSize];
                int len;
                // The check keeps a status changed by another thread in the meantime from being
                // overwritten.
                if (info.curStatus == Status.Connecting) {
                    info.curStatus = Status.Downloading;
                }

                // The status is read before each write, so stop() or delete() ends the loop after
                // at most one more 64 KiB read.
                while((len = inputStream.read(buffer)) != -1 && getCurStatus() == Status.Downloading) {
                    info.curLength += len;
                    file.write(buffer, 0, len);
                }

                // Zero bytes after the loop means the source produced no data at all.
                if (info.curLength == 0) {
                    mListenerEngine.onError(DLTask.this, Error.MediaSourceError);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception " + e.getMessage());
            // Network or file failures count as ConnectError in both active phases; a stopped,
            // deleted or completed task reports nothing.
            Error err = null;
            if (info.curStatus == Status.Connecting) {
                err = Error.ConnectError;
            } else if (info.curStatus == Status.Downloading) {
                err = Error.ConnectError;
            }
            if (err != null) {
                mListenerEngine.onError(DLTask.this, err);
            }
        } finally {
            // Runs on every exit path, including the early returns, so streams are closed and the
            // connection is released.
            Log.e("Downloader", "finally !!!");
            FilesUtils.close(inputStream, file);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Compares dot-separated numeric versions part by part, padding the shorter one with zeros.
     * For example, "1.10" vs "1.9" returns 1 because 10 > 9, and "1.2" vs "1.2.0" returns 0.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        try {
            for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                long va = i < pa.length ? Long.parseLong(pa[i].trim()) : 0;
                long vb = i < pb.length ? Long.parseLong(pb[i].trim()) : 0;
                if (va != vb) return va < vb ? -1 : 1;
            }
            return 0;
        } catch (NumberFormatException e) {
            // Any non-numeric part switches to plain string ordering of the whole strings.
            return a.compareTo(b);
        }
    }

    @Override
    public void onFlush() {
        // Flushes that happen after a stop or delete produce no events.
        if(info.curStatus != Status.Downloading)
            return;

        // 缓冲区刷新时，已下载长度等于总长度才认为预完成，否则通知进度
        if(info.length > 0 && info.curLength == info.length){
            // PreComplete is set before the callback so the listener can see it. Complete is
            // applied only if the listener did not change the status during onPreComplete.
            info.curStatus = Status.PreComplete;
            mListenerEngine.onPreComplete(DLTask.this);
            if(info.curStatus != Status.PreComplete)
                return;

            info.curStatus = Status.Complete;
            mListenerEngine.onComplete(DLTask.this);
        }else{
            // Any flush short of the known total, or with the total still unknown, is reported as
            // progress.
            mListenerEngine.onProgress(DLTask.this);
        }
    }

    /**
     * Certificate trusted over HTTPS when the connected camera's firmware is unknown or not newer
     * than the fixed version.
     */
    private static final String CA_CER_OLD = "-----BEGIN CERTIFICATE-----\n" +
            "MIID0TCCArmgAwIBAgIJANtp8+q2SgHYMA0GCSqGSIb3DQEBBQUAMH8xCzAJBgNV\n" +
            "BAYTAkNOMQswCQYDVQQIDAJCSjELMAkGA1UEBwwCQkoxDTALBgNVBAoMBE1BRFYx\n" +
            "CzAJBgNVBAsMAklUMRUwEwYDVQQDDAwxOTIuMTY4LjQyLjExIzAhBgkqhkiG9w0B\n" +
            "CQEWFGRvbmcucWl1QG1hZHYzNjAuY29tMB4XDTE4MDUxMjA4MTgxOVoXDTI4MDUw\n" +
            "OTA4MTgxOVowfzELMAkGA1UEBhMCQ04xCzAJBgNVBAgMAkJKMQswCQYDVQQHDAJC\n" +
            "SjENMAsGA1UECgwETUFEVjELMAkGA1UECwwCSVQxFTATBgNVBAMMDDE5Mi4xNjgu\n" +
            "NDIuMTEjMCEGCSqGSIb3DQEJARYUZG9uZy5xaXVAbWFkdjM2MC5jb20wggEiMA0G\n" +
            "CSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCxxuAsoHeqJvhm69iWfjgMzrmq+Hqp\n" +
            "9oaaOrl4WRXeGi5K26+5oieNp0ZfVHs8+Whj9zfFnq2ejQMT95pRrpR57puMjMM5\n" +
            "ChTgYLVuYPgiyz4AMzSYsYjTrVwivEOyFUuCa/zNUNhFiNBTkl1nlaBXHnhkkebY\n" +
            "uH9BtZumVYf082K39xFGQfSg+6vIfL6yRmtW3IHXslussigJCDU1hQqT7/J6F9LW\n" +
            "IGprcWlBkM7mjcBLhUshMyJk5RQaqvA3mj2G71kaoIfCE/QLZrWwH9/4gvh5eCCq\n" +
            "ZuNcyKVAax+78w74Ct4h83nzMxpzH2PQqYc2w2MNEBG2s6p2jTiW5vahAgMBAAGj\n" +
            "UDBOMB0GA1UdDgQWBBRPBytqY/I8idsGgXL+6sLjGhuxuTAfBgNVHSMEGDAWgBRP\n" +
            "BytqY/I8idsGgXL+6sLjGhuxuTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUA\n" +
            "A4IBAQCdjiUdsiR+rF4+IJZEUUKWvBcj3ZKjUFOMDZMrKJ+MhhUtZucxUdx+JXwz\n" +
            "Rq/VWwZ6MnfXmY+rurp1qkwrrI9AOhcaRCQV2cfmFL/hcnuju9tB7Uo2z7TLcP2S\n" +
            "ojZ8wGe6v4FWT7k44wP7kI15E5EEhSUI4mb57ktlJPYn6mjF/d12cyk4TP4ROQhO\n" +
            "XSzzTjJB8n0vhFfBy7Z1Zbql1vm6+zurVjelx8DiMe+vw7hC2jmzJDiYDVr+RGQ4\n" +
            "XPkJLJhYisv4ikseeqdjn7lK5/LqmyPXk9NGSfu1i1+T+s2j8ElrGU5fxzOeMQTt\n" +
            "cw2MRmV384LcUNK6JpfGTbap+3w4\n" +
            "-----END CERTIFICATE-----\n";   // old cer

    /**
     * Certificate trusted over HTTPS when the connected camera's firmware is newer than the fixed
     * version.
     */
    private static final String CA_CER_NEW = "-----BEGIN CERTIFICATE-----\n" +
            "MIID9zCCAt+gAwIBAgIBATANBgkqhkiG9w0BAQsFADCBiTELMAkGA1UEBhMCQ04x\n" +
            "EDAOBgNVBAgMB0JlaWppbmcxEDAOBgNVBAcMB0JlaWppbmcxDTALBgNVBAoMBE1B\n" +
            "RFYxCzAJBgNVBAsMAklUMRUwEwYDVQQDDAwxOTIuMTY4LjQyLjExIzAhBgkqhkiG\n" +
            "9w0BCQEWFHhpbi5mZW5nQG1hZHYzNjAuY29tMB4XDTE4MDcxODAxNDk1NFoXDTI4\n" +
            "MDcxNTAxNDk1NFowdzELMAkGA1UEBhMCQ04xEDAOBgNVBAgMB0JlaWppbmcxDTAL\n" +
            "BgNVBAoMBE1BRFYxCzAJBgNVBAsMAklUMRUwEwYDVQQDDAwxOTIuMTY4LjQyLjEx\n" +
            "IzAhBgkqhkiG9w0BCQEWFHhpbi5mZW5nQG1hZHYzNjAuY29tMIIBIjANBgkqhkiG\n" +
            "9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxFj3rZ5pB3BlfGhzJfX+KVmqgZ78/847MrNa\n" +
            "v6szMFZeCPq6LhU3Z3T3E2WyHrF8e+KZ+slUZchqpt6sQIY1uYI7n+NXiQlN0Xyb\n" +
            "j+NDYUYUycMwProK35OI+yUcBB/ph4/SKAhKWuR814YmKEfW+i4DVgHdz7a591xX\n" +
            "Lq7pDVVjTqONajTcLbEQhu1xpvzG/E31D4pDogGKvPAywXnFEwgFY2rG9DiCXrVp\n" +
            "5ZIkoXg0b/tCmAENsYJrsjwciH7DD/uoao0tLEosUxPA5OagPwPsRFdvbnXaiUmW\n" +
            "ZPIfZT5ldTT1EvchJdgF9iO6pY7hKKWSlqzo5clt2PTws0/8AQIDAQABo3sweTAJ\n" +
            "BgNVHRMEAjAAMCwGCWCGSAGG+EIBDQQfFh1PcGVuU1NMIEdlbmVyYXRlZCBDZXJ0\n" +
            "aWZpY2F0ZTAdBgNVHQ4EFgQUKEtrJAgEaEN2aAbwam9/BTZ12m8wHwYDVR0jBBgw\n" +
            "FoAUaQgeVpYsGaYGAnL+RT/7Vtxuh4cwDQYJKoZIhvcNAQELBQADggEBAF3HMEDw\n" +
            "lMTc2Kgr9K/dcJCjIWxm+pp+IPV0QNY3tfJY5aWr8AmUnZkSVgXCic2RfOdlgbuc\n" +
            "ExHv19yh/u/wcPxXECkgM0tIWE4FPfAXd4aiTmDALlDu+vmem8A3Zxg0K70mSHDA\n" +
            "KVO/tjDFegHn9z6vYy2Zu6aochAXw4kRHV4mO7nrtZyLtgcyYBEyui9CfBMXI7cD\n" +
            "dS8MDSTWRjWWwfS1DCB9VO3xpE4NAgEL6blcFUbIH77lnPPrSIDI72ebmqnHfCdO\n" +
            "iHB4M1XHens3/yhl52GYwyVIEmWUwCAkF7roWMyuy443mIkfsEOTEH5S7GvdDTZx\n" +
            "8PX8TGG0xbXpUPo=\n" +
            "-----END CERTIFICATE-----\n";   // new cer
}
