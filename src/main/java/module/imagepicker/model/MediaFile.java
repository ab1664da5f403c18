/*
 * Serializable pair of a media path and its date, filled by the auto-import scan.
 */
package module.imagepicker.model;

import java.io.Serializable;
import java.util.Date;

public class MediaFile implements Serializable {
    
    public String mediaPath;
    public Date   mediaDate;

}
