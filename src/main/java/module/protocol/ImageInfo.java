/*
 * Describes one local image by path, date, width, height and thumbnail path; its identity is
 * defined by path.
 */
package module.protocol;

import java.util.Date;

public class ImageInfo {
    public String path;
    public Date date;
    public int w;
    public int h;
    public String thumbPath;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageInfo imageInfo = (ImageInfo) o;

        // Only path is compared, so entries for the same file with different dates or sizes are
        // equal; two null paths also match.
        return path != null ? path.equals(imageInfo.path) : imageInfo.path == null;

    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }
}
