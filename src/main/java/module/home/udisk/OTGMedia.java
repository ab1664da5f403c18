/*
 * Describes one media file found on the USB storage, tracks its download state, and turns a local
 * copy into an MVMedia.
 */
package module.home.udisk;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.zenrinex.exiv2.MadvEXIFExtension;
import com.zenrinex.exiv2.MadvExiv2;
import com.zenrinex.madv.media.MVMedia;

import module.home.udisk.dl.OTGDListener;
import module.mediaeditor.utils.VideoUtil;

public class OTGMedia {
    public String wholePath;
    public String localPath;
    public UsbFile usbFile;
    public String uuid;
    public long length;
    public long downloadedLength;
    public int type;
    public FileSystem fs;
    public Status curStatus = Status.None;
    public int videoCaptureResolution;
    public OTGDListener listener;

    /**
     * equals and hashCode both use wholePath only, so two entries with the same path are equal,
     * and a null path matches another null path, with hash 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OTGMedia media = (OTGMedia) o;

        return wholePath != null ? wholePath.equals(media.wholePath) : media.wholePath == null;

    }

    @Override
    public int hashCode() {
        return wholePath != null ? wholePath.hashCode() : 0;
    }


    public static enum Status {
        None,
        Downloading,
        Completed,
        Error,
    }

    /**
     * Reads the file at localPath, so that file must already exist locally. The MVMedia is marked
     * with downloaded size equal to length. For type 1 the resolution is measured again from the
     * local file and also stored back on media. Other types are read as JPEG and count as stitched
     * when stitchType is 0.
     */
    public static MVMedia toMvMedia(OTGMedia media) {
        MVMedia mvMedia = MVMedia.create();
        mvMedia.setLocalPath(media.localPath);
        mvMedia.setCameraUUID(media.uuid);
        mvMedia.setDownloadStatus(4);
        mvMedia.setSize(media.length);
        mvMedia.setDownloadedSize(media.length);
        mvMedia.setVideoCaptureResolution(media.videoCaptureResolution);
        mvMedia.setMediaType(media.type);
        if (1 == media.type) {
            media.videoCaptureResolution = VideoUtil.getVideoCaptureResolution(media.localPath);
            mvMedia.setVideoCaptureResolution(media.videoCaptureResolution);
            mvMedia.setIsStitched(false);
        } else {
            MadvEXIFExtension madvExt = MadvExiv2.readMadvEXIFExtensionFromJPEG(media.localPath);
            mvMedia.setIsStitched(madvExt.stitchType == 0);
        }
        return mvMedia;
    }
}
