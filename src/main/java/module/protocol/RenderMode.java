/*
 * Pairs a numeric render-mode id with a drawable resource and keeps a fixed table of five modes;
 * instances compare equal only when both values match.
 */
package module.protocol;

import com.zenrinex.madv.R;

public final class RenderMode{

    public final int mode;
    public final int resId;

    public RenderMode(int mode, int resId) {
        this.mode = mode;
        this.resId = resId;
    }

    /**
     * Array order differs from mode order, index 0 holds mode 3 and index 4 holds mode 4, so look
     * a mode up by its mode field rather than by index.
     */
    public static final RenderMode[] sAllRenderMode = new RenderMode[5];

    static {
        sAllRenderMode[0] = new RenderMode(3, R.drawable.img_render_mode_sphere);
        sAllRenderMode[1] = new RenderMode(1, R.drawable.img_render_mode_flat);
        sAllRenderMode[2] = new RenderMode(2, R.drawable.img_render_mode_tiny_planet);
        sAllRenderMode[3] = new RenderMode(5, R.drawable.img_render_mode_crystal);
        sAllRenderMode[4] = new RenderMode(4, R.drawable.img_render_mode_pano);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RenderMode that = (RenderMode) o;

        if (mode != that.mode) return false;
        if (resId != that.resId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines both fields so equal objects hash alike; mode 2 with resource r gives 31 * 2 +
        // r, that is 62 + r.
        int result = mode;
        result = 31 * result + resId;
        return result;
    }
}
