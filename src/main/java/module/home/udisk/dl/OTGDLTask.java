/*
 * Copies one media file from a USB drive to local storage on a worker thread. It writes to a
 * temporary sibling path and moves the file to the final path only once the byte count reaches the
 * media's expected length. On completion it updates or creates the saved media record for the
 * camera-side path, adds image or video metadata, and renames the file. Progress and failures go
 * to the media's listener. A volatile flag, set through delete() from another thread, stops the
 * copy between chunks and removes the partial file.
 */
package module.home.udisk.dl;

import com.github.mjdev.libaums.fs.UsbFileStreamFactory;
import com.zenrinex.exiv2.MadvEXIFExtension;
import com.zenrinex.exiv2.MadvExiv2;
import com.zenrinex.madv.common.BufferedRandomAccessFile;
import com.zenrinex.madv.gles.MadvTextureRenderer;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManagerImpl;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

import module.CustomMessageConstant;
import module.home.udisk.OTGMedia;
import module.mediaeditor.utils.VideoUtil;

import uikit.component.EventHelper;
import uikit.component.Util;

public class OTGDLTask implements Runnable {

    private static final String TAG = "Feng@OTGDLTask";

    public OTGMedia otgMedia;
    /**
     * Read by the copy loop after each read and written from other threads, hence volatile.
     */
    public volatile boolean delete;

    public OTGDLTask(OTGMedia otgMedia) {
        this.otgMedia = otgMedia;
    }


    @Override
    public void run() {

        long startTime = System.currentTimeMillis();
        // The random-access file buffers 256 KiB while the stream is read in 8 KiB chunks, so one
        // buffer fills after 32 reads.
        int bufSize = 1024 * 256;
        byte[] buffer = new byte[8 * 1024];
        InputStream inputStream = null;
        BufferedRandomAccessFile bufferedRandomAccessFile = null;
        String dstPath = otgMedia.localPath;
        String tmpDstPath = decorFilePath(dstPath);
        //先移除之前的临时文件
        FilesUtils.delete(tmpDstPath);
        Log.e("Feng@OTGDLTask", "tmpDstPath =-> " + tmpDstPath);
        File file = FilesUtils.makeSure(tmpDstPath);
        try {
            // Mode "rwd" writes file content to storage synchronously, and the large buffer keeps
            // that from happening on every chunk.
            bufferedRandomAccessFile = new BufferedRandomAccessFile(new RandomAccessFile(file, "rwd"), bufSize, null);
            bufferedRandomAccessFile.seek(0);
            inputStream = UsbFileStreamFactory.createBufferedInputStream(otgMedia.usbFile, otgMedia.fs);
            int bytesRead;
            long downloadedLen = 0;
            // The flag is tested after read() returns, so one more chunk may be read after
            // delete() before the loop ends.
            while ((bytesRead = inputStream.read(buffer)) != -1 && !delete) {
                bufferedRandomAccessFile.write(buffer, 0, bytesRead);
                downloadedLen += bytesRead;
                // Completion needs an exact match: for a 10,000,000-byte media this block runs
                // once, after the chunk that brings the total to 10,000,000. A source that yields
                // fewer or more bytes never enters it, so no record is written and the file keeps
                // its temporary name.
                if (downloadedLen == otgMedia.length) {
                    //copy完成
                    // The last buffered bytes go to the file before it is read, renamed or extended.
                    bufferedRandomAccessFile.close();
                    String name = "/tmp/SD0/" + otgMedia.wholePath;
                    List<MVMedia> medias = MVMedia.querySavedMedias(otgMedia.uuid, name, null);
                    MVMedia preDLMedia = null;
                    if (Util.isNotEmpty(medias)) {
                        // Every record whose size equals the copied length is saved with
                        // downloaded size and status 4. When several match, preDLMedia ends as the
                        // last one.
                        for (MVMedia m : medias) {
                            if (m != null) {
                                long size = m.getSize();
                                if (size > 0 && size >= m.getDownloadedSize()) {
                                    if (size == otgMedia.length) {
                                        //找到数据库中预先下载的那一条
                                        preDLMedia = m;
                                        m.setDownloadedSize(size);
                                        m.setDownloadStatus(4);
                                        m.save();
                                    }
                                }
                            }
                        }
                    }
                    //写入元数据并重命名为目标文件
                    if (otgMedia.type == 0) {
                        try {
                            MadvEXIFExtension madvEXIFExtension = MadvExiv2.readMadvEXIFExtensionFromJPEG(tmpDstPath);
                            float[] gyroMatrix = madvEXIFExtension.gyroMatrix;
                            // The rank follows the element count: 16 values give rank 4 (4x4) and
                            // 9 values give rank 3 (3x3). A missing matrix or any other length
                            // leaves 0, which skips rendering below.
                            int gyroMatrixRank = 0;
                            if (gyroMatrix != null) {
                                if (gyroMatrix.length == 16) {
                                    gyroMatrixRank = 4;
                                } else if (gyroMatrix.length == 9) {
                                    gyroMatrixRank = 3;
                                }
                            }
                            Log.e(TAG, "gyroMatrixRank = " + gyroMatrixRank);
                            // Stitched images are only renamed. Unstitched ones are renamed first,
                            // because rendering reads and writes dstPath itself. They are then
                            // re-rendered when a gyro matrix exists and get a GPano XMP packet.
                            boolean isStitched = madvEXIFExtension.stitchType == 0;
                            boolean renameResult = file.renameTo(new File(dstPath));
                            if (!isStitched) {
                                Log.e(TAG, String.format("image renameTo success =-> %s, from %s to %s", renameResult, tmpDstPath, dstPath));
                                if (gyroMatrixRank != 0) {
                                    MVMediaManagerImpl.renderJPEGToJPEG(dstPath, dstPath, 0, 0, false, madvEXIFExtension, 0, gyroMatrix, gyroMatrixRank);
                                }
                                MadvExiv2.setXmpGPanoPacket(dstPath);

                            }
                        } catch (Exception e) {
                            // When reading the extension throws before the rename, the temp file
                            // still exists and is moved to dstPath unprocessed. After a successful
                            // rename file.exists() is false, so nothing moves.
                            e.printStackTrace();
                            if (file.exists()) {
                                file.renameTo(new File(dstPath));
                            }
                        }
                    } else if (otgMedia.type == 1) {
                        // A video gets LUT data written into the temp file only when it has none,
                        // and only then is it renamed.
                        if (Util.isValidFile(tmpDstPath)) {
                            if (!VideoUtil.videoContainsLut(tmpDstPath)) {
                                MadvTextureRenderer.writeMadVLUTData(tmpDstPath, otgMedia.uuid);
                            }
                            boolean renameResult = file.renameTo(new File(dstPath));
                            Log.e(TAG, String.format("video renameTo success =-> %s, from %s to %s", renameResult, tmpDstPath, dstPath));
                        }
                    }
                    Log.e(TAG, "preDownloading =-> " + (preDLMedia == null));
                    // Without a matching record, the final file is imported as new media with the
                    // same size, status and camera path as above. Stitched is set when the
                    // imported media type is 0.
                    if (preDLMedia == null) {
                        //数据库中没有对应的记录，需要创建
                        MVMedia mvMedia = MVMediaManagerImpl.sharedInstance().importMedia(dstPath, null, otgMedia.type == 1, true, true);
                        mvMedia.setSize(otgMedia.length);
                        mvMedia.setDownloadedSize(otgMedia.length);
                        mvMedia.setDownloadStatus(4);
                        mvMedia.setRemotePath(name);
                        mvMedia.setCameraUUID(otgMedia.uuid);
                        mvMedia.setIsStitched(mvMedia.getMediaType() == 0);
                        mvMedia.save();
                    } else {
                        //复用已有的这一条记录
                        preDLMedia.setLocalPath(dstPath);
                        preDLMedia.setSize(otgMedia.length);
                        preDLMedia.setDownloadedSize(otgMedia.length);
                        preDLMedia.setDownloadStatus(4);
                        preDLMedia.setIsStitched((preDLMedia.getMediaType() == 0));
                        preDLMedia.save();
                        EventHelper.post(CustomMessageConstant.UPDATE_LOCAL_LIST_DUE_OTG_OP);
                    }
                }
                // Progress is published after every chunk, including the final one, once the
                // completion work has finished.
                otgMedia.downloadedLength = downloadedLen;
                if (otgMedia.listener != null) {
                    otgMedia.listener.onDownloadSizeChanged(otgMedia.length, downloadedLen);
                }
            }
        } catch (Exception e) {
            // Any failure, including one in the completion block, deletes whatever remains at the
            // temporary path and reports onError with an empty message.
            Log.e(TAG, "error copying!", e);
            //产生异常要及时删除临时文件
            FilesUtils.delete(file);
            if (otgMedia.listener != null) {
                otgMedia.listener.onError("");
            }
        } finally {
            // When the copy was cancelled, the temp file is removed here after both streams are
            // closed.
            FilesUtils.close(inputStream, bufferedRandomAccessFile);
            if (delete) {
                FilesUtils.delete(file);
            }
        }

        long copyTime = System.currentTimeMillis() - startTime;
        Log.d(TAG, "copy time: " + copyTime);


    }

    /**
     * Appends .otg.tmp, so /x/a.jpg becomes /x/a.jpg.otg.tmp in the same folder and the final move
     * is a rename within one directory.
     */
    public String decorFilePath(String dstPath) {
        dstPath = dstPath + ".otg.tmp";
        return dstPath;
    }

    public void delete() {
        delete = true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OTGDLTask otgdlTask = (OTGDLTask) o;

        return otgMedia != null ? otgMedia.equals(otgdlTask.otgMedia) : otgdlTask.otgMedia == null;
    }

    @Override
    public int hashCode() {
        return otgMedia != null ? otgMedia.hashCode() : 0;
    }
}
