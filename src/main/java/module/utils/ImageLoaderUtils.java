/*
 * Shared loader that sets a Fresco controller on a drawee view, asking the pipeline to decode the
 * image down to the view's layout size. The String overload parses the text and delegates to the
 * Uri overload. A null view does nothing, and a null source clears the image.
 */
package module.utils;

import android.net.Uri;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * Loads thumbnails into drawee views, decoding them no larger than the view.
 */
public class ImageLoaderUtils {

    /** Decode size when the view has no fixed size. */
    private static final int DEFAULT_SIZE = 256;

    private static ImageLoaderUtils sInstance;

    public static synchronized ImageLoaderUtils getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoaderUtils();
        }
        return sInstance;
    }

    public void setImage(SimpleDraweeView view, String uri) {
        setImage(view, uri == null ? null : Uri.parse(uri));
    }

    public void setImage(SimpleDraweeView view, Uri uri) {
        if (view == null) {
            return;
        }
        // Clearing here keeps a recycled view from still showing its previous image.
        if (uri == null) {
            view.setImageURI((Uri) null);
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Wrap-content and match-parent sizes are not positive, so they fall back to 256; a layout
        // of 100 by wrap-content therefore decodes at 100x256.
        int w = lp != null && lp.width > 0 ? lp.width : DEFAULT_SIZE;
        int h = lp != null && lp.height > 0 ? lp.height : DEFAULT_SIZE;
        ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(w, h));
        // Passing the old controller lets Fresco reuse it instead of building a new one on every
        // call.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(request.build())
                .build());
    }
}
