/*
 * Holds the request parameters for this upload target and runs the init step. initUploadUrl posts
 * the file's length, name and MD5 to the init endpoint, and on success stores the server's part
 * size and builds one upload URL per part. Each URL carries the file token, the part's start
 * offset and the MD5 of that part's bytes, and WbFileUploader reads uploadUrlList by index. The
 * setters must be called before initUploadUrl, which needs the access token and sends the status
 * text only in the init query.
 */
package foundation.fds.wb;

import foundation.activeandroid.util.Log;
import foundation.fds.FdsParams;
import foundation.fds.HttpHelper;
import foundation.helper.MD5Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.ArrayList;

import uikit.component.Util;

public class WbParams extends FdsParams {
    // 新浪此接口的参数比较特殊
    String accessToken;
    String statusText;
    String mediaProps;

    // The madv.wb.url setting points the upload at another host.
    private static final String WB_BASE_URL = System.getProperty("madv.wb.url", "https://multimedia.api.weibo.com/2/multimedia/");
    /**
     * Built from the base URL once per instance, after the static property has been read.
     */
    private final String WB_INIT_URL = WB_BASE_URL + "open_init.json";
    private final String WB_UPLOAD_URL = WB_BASE_URL + "open_upload.json";

    public WbParams statusText(String statusText) {
        this.statusText = statusText;
        return this;
    }

    public WbParams accessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public InitResult initUploadUrl() {
        if (Util.isEmpty(accessToken)) {
            throw new IllegalArgumentException("access_token can not be empty !!");
        }
        File file = new File(filePath);
        if (file.exists()) {
            long fLength = file.length();
            if (fLength <= 0) {
                throw new IllegalArgumentException("invalid file !!");
            }
            String fName = file.getName();
            String fMd5 = null;
            try {
                fMd5 = MD5Tools.getFileMD5(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // name and status_text are URL-encoded since they are free text; token and numeric
            // values are appended as they are.
            StringBuilder sb = new StringBuilder(WB_INIT_URL);
            sb.append("?access_token=").append(accessToken)
                    .append("&type=").append("panorama_image")
                    .append("&client=").append("android")
                    .append("&status_visible=").append(0)
                    .append("&length=").append(fLength)
                    .append("&name=").append(URLEncoder.encode(fName))
                    .append("&check=").append(fMd5);
            if (Util.isNotEmpty(statusText)) {
                sb.append("&status_text=").append(URLEncoder.encode(statusText));
            }

            String url = sb.toString();
            InitResult response = new InitResult(HttpHelper.post(url));

            boolean ok = response.isOk();
            if (ok) {
                // 分片大小由服务端返回
                partSize(response.length);
                // The loop below reads partCount only after partSize and ensurePartSize have run
                // on the server value, so this order must stay.
                ensurePartSize();
                // build base upload url
                sb.setLength(0);
                sb.append(WB_UPLOAD_URL);
                sb.append("?access_token=").append(accessToken)
                        .append("&filetoken=").append(response.fileToken)
                        .append("&client=").append("android");

                // open file for section md5
                RandomAccessFile raf = null;
                try {
                    // One read handle serves every part hash and is closed after the loop.
                    raf = new RandomAccessFile(file, "r");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // init list
                String baseUrl = sb.toString();
                uploadUrlList = new ArrayList<>(partCount);
                for (int i = 0; i < partCount; i++) {
                    sb.setLength(0);
                    sb.append(baseUrl);
                    // 起始位置需要计算
                    long offset = i * response.length;
                    sb.append("&startloc=").append(offset);

                    long pLen = response.length;
                    // The last part takes the rest of the file rather than a full part size.
                    if (i == partCount - 1) {
                        pLen = fLength - offset;
                    }
                    // 需要读取文件进行 MD5
                    // 需要注意的是 这里传递的单位是 int offset:-> long -> int  pLen:-> long -> int
                    String pMd5 = MD5Tools.getMd5(raf, (int) offset, (int) pLen, false);
                    sb.append("&sectioncheck=").append(pMd5);
                    uploadUrlList.add(sb.toString());
                }
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.e("Feng", String.format("getUploadUrl isOk =-> %s, parCount =-> %s", ok, partCount));
            // Returned whether or not it is ok; on failure uploadUrlList and partCount are left
            // untouched here, so the caller must check isOk before using them.
            return response;
        }
        throw new IllegalArgumentException("invalid file !!");
    }
}
