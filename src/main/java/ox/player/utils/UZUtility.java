/*
 * Converts a density-independent length to whole screen pixels by multiplying by the display
 * density.
 */
package ox.player.utils;

import android.content.Context;

public class UZUtility {

    /**
     * dp to pixels, rounded.
     */
    public static int dipToPix(Context context, int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }
}
