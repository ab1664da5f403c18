/*
 * Parses the home feed into top ads and sample media and keeps both in step with the local
 * database. The JSON constructor replaces stored TopAd rows when the server sends any. It deletes
 * stored samples the server no longer lists, refreshes matches and creates records for new
 * samples, skipping URLs the user deleted, which are kept in the SPHelper set
 * "deleted_sample_url". getHistoryData rebuilds an entity from the database alone. HeaderSample
 * parses one server sample and, for videos, picks a single stream that fits the device's decoders.
 */
package module.protocol;

import bootstrap.appContainer.AppStorageManager;
import bootstrap.appContainer.ElephantApp;

import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.utils.MD5Util;

import foundation.activeandroid.query.Delete;
import foundation.activeandroid.query.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import module.mediaeditor.utils.VideoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uikit.component.SPHelper;
import uikit.component.Util;
import uikit.component.base.JSONEntity;

public class AdAndSampleEntity implements JSONEntity<AdAndSampleEntity> {

    /**
     * Empty for a new entity; the JSON constructor appends to it, while getHistoryData replaces it
     * with the query result, which may be null.
     */
    public List<MVMedia> sampleMediaList = new ArrayList<>();
    public List<TopAd> adList;
    /**
     * Server samples from "sample_list"; only the JSON constructor reads them.
     */
    private List<HeaderSample> sampleList;


    public AdAndSampleEntity() {
    }

    /**
     * Performs database writes as a side effect of parsing; a null object leaves adList null and
     * sampleMediaList empty.
     */
    public AdAndSampleEntity(JSONObject obj) {
        if (obj != null) {
            adList = Util.extractList(obj, "top_list", TopAd.class);
            // Stored ads are cleared only when at least one ad arrived, so an empty or missing
            // "top_list" keeps the previous ads.
            if (Util.isNotEmpty(adList)) {
                new Delete().from(TopAd.class).execute();
                for (TopAd topAd : adList) {
                    topAd.save();
                }
            }
            sampleList = Util.extractList(obj, "sample_list", HeaderSample.class);
            List<MVMedia> sampleListInDb = MVMedia.querySampleMedias();
            if (sampleListInDb != null) {
                // First pass: a stored sample whose remote path matches no server URL is deleted
                // from the database and from this list. This keeps the second pass from matching
                // it, and a null server list removes every stored sample.
                for (Iterator<MVMedia> iterator = sampleListInDb.iterator(); iterator.hasNext(); ) {
                    MVMedia next = iterator.next();
                    boolean exist = false;
                    if (sampleList != null) {
                        for (HeaderSample serverMedia : sampleList) {
                            if (Util.isAllNotEmptyAndEquals(serverMedia.url, next.getRemotePath())) {
                                exist = true;
                                break;
                            }
                        }
                    }
                    if (!exist) {
                        next.delete();
                        iterator.remove();
                    }
                }
            }
            // Read once for both uses below; it may be null.
            Set<String> userDeleteSample = SPHelper.obtain(ElephantApp.getInstance(), "deleted_sample_url").getSet();
            if (sampleList != null) {
                // Second pass: each server sample either updates its stored match or, when new,
                // creates a record.
                for (HeaderSample sample : sampleList) {
                    boolean exist = false;
                    if (sampleListInDb != null) {
                        for (MVMedia mediaInDb : sampleListInDb) {
                            if (Util.isAllNotEmptyAndEquals(sample.url, mediaInDb.getRemotePath())) {
                                exist = true;
                                // A stored match takes the server's thumbnail, title, duration and
                                // size. It is added to the list unless its URL is in the deleted set.
                                mediaInDb.setThumbnailImagePath(sample.thumbUrl);
                                mediaInDb.setTitle(sample.name);
                                mediaInDb.setVideoDuration(sample.duration);
                                mediaInDb.setSize(sample.fileSize);
                                mediaInDb.setIsStitched(true);
                                mediaInDb.save();
                                if (userDeleteSample == null || !userDeleteSample.contains(sample.url)) {
                                    sampleMediaList.add(mediaInDb);
                                }
                                break;
                            }
                        }
                    }
                    //跳过用户自己删除的样片
                    boolean hasGivenUp = userDeleteSample != null && userDeleteSample.contains(sample.url);

                    // Samples with no URL, such as a video with no qualifying stream, are never
                    // created.
                    if (!exist && Util.isNotEmpty(sample.url) && !hasGivenUp) {
                        MVMedia sampleTemp = MVMedia.create();
                        sampleTemp.setMediaType(sample.type);
                        sampleTemp.setTitle(sample.name);
                        sampleTemp.setVideoDuration(sample.duration);
                        sampleTemp.setRemotePath(sample.url);
                        sampleTemp.setSize(sample.fileSize);
                        String lUrl = sample.url.toLowerCase();
                        // The file name defaults to the URL's last path segment; lastIndexOf
                        // returning -1 makes it the whole URL.
                        String lPath = AppStorageManager.getSampleAlbumDir() + sample.url.substring(sample.url.lastIndexOf("/") + 1);
                        // Example: ".../clip.MP4" lowercases to end in ".mp4", so the name becomes
                        // MD5(url) + ".MP4", keeping the original case of the extension.
                        if (Util.isEndsWith(lUrl, ".jpg", ".png", ".jpeg", ".mp4")) {
                            lPath = AppStorageManager.getSampleAlbumDir() + MD5Util.getMD5ForString(sample.url) + sample.url.substring(sample.url.lastIndexOf("."));
                        }
                        sampleTemp.setLocalPath(lPath);
                        File f = new File(lPath);
                        // An existing file's length replaces the server size and counts as already
                        // downloaded.
                        if (f.exists()) {
                            sampleTemp.setSize(f.length());
                            sampleTemp.setDownloadedSize(f.length());
                        }
                        // Every created sample gets this same camera UUID.
                        sampleTemp.setCameraUUID("sample_000000");
                        sampleTemp.setThumbnailImagePath(sample.thumbUrl);
                        sampleTemp.save();
                        sampleMediaList.add(sampleTemp);
                    }

                }
            }
        }
    }

    /**
     * Offline path with no network or parsing. Deleted samples are dropped from the returned list
     * only, and only when both the set and the query result are non-null.
     */
    public static AdAndSampleEntity getHistoryData() {
        List<TopAd> adList = new Select().from(TopAd.class).execute();
        List<MVMedia> sampleList = MVMedia.querySampleMedias();

        /*
         * 过滤掉用户自己删除的.
         * */
        AdAndSampleEntity entity = new AdAndSampleEntity();
        entity.adList = adList;
        Set<String> userDeleteSample = SPHelper.obtain(ElephantApp.getInstance(), "deleted_sample_url").getSet();
        if (userDeleteSample != null && sampleList != null) {
            for (Iterator<MVMedia> iterator = sampleList.iterator(); iterator.hasNext(); ) {
                MVMedia mvMedia = iterator.next();
                if (mvMedia.getRemotePath() != null && userDeleteSample.contains(mvMedia.getRemotePath())) {
                    iterator.remove();
                }
            }
        }
        entity.sampleMediaList = sampleList;
        return entity;
    }

    @Override
    public AdAndSampleEntity extract(JSONObject object) {
        return new AdAndSampleEntity(object);
    }

    /**
     * One server sample: an image (type 0) or a video (type 1) with a chosen stream.
     */
    public static class HeaderSample implements JSONEntity<HeaderSample> {

        public HeaderSample() {
        }

        /**
         * obj must be non-null. For a type other than 0 or 1, url stays null and fileSize 0.
         */
        public HeaderSample(JSONObject obj) {
            thumbUrl = obj.optString("thumb");
            type = obj.optInt("type");
            name = obj.optString("title");
            if (type == 0) {
                url = obj.optString("image_url");
                fileSize = obj.optLong("image_size");
            } else if (type == 1) {
                duration = obj.optInt("video_duration");
                List<STREAM> streamList = new ArrayList<STREAM>();
                // A stream whose fromJson throws is skipped; the rest are still collected.
                JSONArray subItemArray = obj.optJSONArray("streamlist");
                if (subItemArray != null) {
                    for (int i = 0; i < subItemArray.length(); i++) {
                        JSONObject subItemObject = subItemArray.optJSONObject(i);
                        STREAM subItem = new STREAM();
                        try {
                            subItem.fromJson(subItemObject);
                            streamList.add(subItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                boolean isLimited1080 = PlatformUtils.isVideoDecodeLimitedTo1080();
                // HEVC counts as supported only when both hardware decode and hardware encode are
                // available.
                boolean is265Supported = PlatformUtils.isHEVCHWDecodeSupported() && PlatformUtils.isHEVCHWEncodeSupported();
                // x265 streams sort before x264 streams. Otherwise resolution strings are compared
                // by length, then as text, descending, so "1080" ranks above "720". A null
                // resolution sorts last.
                Collections.sort(streamList, new Comparator<STREAM>() {
                    @Override
                    public int compare(STREAM lhs, STREAM rhs) {
                        int out;
                        if ("libx265".equals(lhs.videocodec) && "libx264".equals(rhs.videocodec)) {
                            out = -1;
                        } else if ("libx264".equals(lhs.videocodec) && "libx265".equals(rhs.videocodec)) {
                            out = 1;
                        } else {
                            String resL = lhs.resolution;
                            String resR = rhs.resolution;
                            if (resL == null || resR == null) {
                                out = resL == null ? (resR == null ? 0 : 1) : -1;
                            } else if (resL.length() != resR.length()) {
                                out = resR.length() - resL.length();
                            } else {
                                // Equal lengths compare as text, negated: "720" against "480"
                                // gives a positive compareTo, so out is negative and "720" comes
                                // first.
                                out = -resL.compareTo(resR);
                            }
                        }
                        return out;
                    }
                });
                // Streams are scanned in sorted order and the first that passes the device test
                // wins. Only the preferred codec is considered: x265 when HEVC is supported, x264
                // otherwise.
                STREAM destStream = null;
                for (STREAM stream : streamList) {
                    if (isLimited1080) {
                        if (is265Supported) {
                            if ("libx265".equals(stream.videocodec)) {
                                // Decode-limited devices accept a stream only when
                                // isnFluentResolution holds for it.
                                if (VideoUtil.isnFluentResolution(stream.resolution)) {
                                    destStream = stream;
                                }
                            }
                        } else {
                            if ("libx264".equals(stream.videocodec)) {
                                if (VideoUtil.isnFluentResolution(stream.resolution)) {
                                    destStream = stream;
                                }
                            }
                        }

                    } else {
                        if (is265Supported) {
                            if ("libx265".equals(stream.videocodec)) {
                                // Both tests assign the same stream, so either super-high or high
                                // resolution qualifies.
                                if (VideoUtil.isSuperHighResolution(stream.resolution)) {
                                    destStream = stream;
                                } else if (VideoUtil.isHighResolution(stream.resolution)) {
                                    destStream = stream;
                                }
                            }
                        } else {
                            if ("libx264".equals(stream.videocodec)) {
                                if (VideoUtil.isSuperHighResolution(stream.resolution)) {
                                    destStream = stream;
                                } else if (VideoUtil.isHighResolution(stream.resolution)) {
                                    destStream = stream;
                                }
                            }
                        }
                    }
                    if (destStream != null) {
                        break;
                    }
                }
                // With no qualifying stream, url stays null, while duration has already been set.
                if (destStream != null) {
                    url = destStream.fileurl;
                    fileSize = destStream.fileSize;
                }
            }
        }

        public String thumbUrl;
        /**
         * 1: video, 0:image
         */
        public int type;
        public String name;
        public String url;
        public long fileSize;
        public int duration;
        /**
         * Not set by either constructor here.
         */
        public long downloadedSize;
        public String localPath;

        @Override
        public HeaderSample extract(JSONObject object) {
            return new HeaderSample(object);
        }
    }
}
