package foundation.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import module.protocol.ImageInfo;

/**
 * Bitmap sizes, scaled decoding and JPEG writing for local images.
 */
public class ImageUtil {

    /**
     * {width, height} read from the header only; {-1, -1} when the file is no image, which
     * AutoImportHelper takes for a video candidate.
     */
    public static int[] getBitmapWH(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (path != null) {
            BitmapFactory.decodeFile(path, options);
        }
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * The largest power-of-two sample size that keeps the decoded image at least minW x minH.
     */
    private static int sampleSizeFor(int w, int h, int minW, int minH) {
        int sample = 1;
        while (w / (sample * 2) >= minW && h / (sample * 2) >= minH) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap decodeSampled(String path, int minW, int minH) {
        int[] wh = getBitmapWH(path);
        if (wh[0] <= 0 || wh[1] <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSizeFor(wh[0], wh[1], Math.max(minW, 1), Math.max(minH, 1));
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The image scaled to the given width, keeping its aspect ratio; null when it cannot be read.
     */
    public static Bitmap getBitmapWithWidth(String path, int width) {
        int[] wh = getBitmapWH(path);
        if (wh[0] <= 0 || wh[1] <= 0 || width <= 0) {
            return null;
        }
        int height = Math.max(1, (int) ((long) wh[1] * width / wh[0]));
        Bitmap sampled = decodeSampled(path, width, height);
        if (sampled == null || (sampled.getWidth() == width && sampled.getHeight() == height)) {
            return sampled;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, width, height, true);
        if (scaled != sampled) {
            sampled.recycle();
        }
        return scaled;
    }

    /**
     * The image decoded with the coarsest sampling that is still at least minW x minH (or the
     * full image when it is smaller).
     */
    public static Bitmap getBitmapWithMinWidthAndHeight(String path, int minW, int minH) {
        return decodeSampled(path, minW, minH);
    }

    /**
     * Writes the bitmap as JPEG, lowering the quality until the file is at most maxBytes.
     */
    public static boolean bitmapToFile(Bitmap bitmap, String path, long maxBytes) {
        if (bitmap == null || path == null) {
            return false;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                out.writeTo(fos);
            } finally {
                fos.close();
            }
            return out.size() <= maxBytes;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The 2:1 images at least 1080 wide under root. Without recursion only the files right in root
     * are read. The list can be sorted oldest first.
     */
    public static List<ImageInfo> getValidPanoramaImageInfoList(File root, boolean recursion, boolean ascendOrderByTime) {
        if (root == null) {
            return null;
        }
        List<ImageInfo> list = new ArrayList<>();
        collectPanoramaImages(root, list, recursion);
        if (ascendOrderByTime) {
            Collections.sort(list, new Comparator<ImageInfo>() {
                @Override
                public int compare(ImageInfo lhs, ImageInfo rhs) {
                    return Long.compare(lhs.date.getTime(), rhs.date.getTime());
                }
            });
        }
        return list;
    }

    private static void collectPanoramaImages(File root, List<ImageInfo> list, boolean recursion) {
        if (root.isFile()) {
            String path = root.getAbsolutePath();
            int[] wh = getBitmapWH(path);
            if (wh[0] >= 1080 && wh[1] > 0 && (float) wh[0] / wh[1] == 2) {
                ImageInfo info = new ImageInfo();
                info.path = path;
                info.thumbPath = path;
                info.w = wh[0];
                info.h = wh[1];
                info.date = new Date(root.lastModified());
                if (!list.contains(info)) {
                    list.add(info);
                }
            }
            return;
        }
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !recursion) {
                    continue;
                }
                collectPanoramaImages(child, list, true);
            }
        }
    }
}
