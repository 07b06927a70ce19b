package mitara.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the vendor OS's sidebar: it shows while the global setting sidebar_showing is 1,
 * and text handed to it is logged under the tag "SidebarUtils".
 */
public class SidebarUtils {
    private static final String TAG = "SidebarUtils";

    public static boolean isSidebarShowing(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "sidebar_showing", 0) == 1;
    }

    public static void dragText(View view, Context context, String text, boolean touch) {
        Log.i(TAG, "dragText " + text);
    }

    public static void dragText(View view, Context context, String text, Bitmap background,
            Bitmap content, Object extra) {
        Log.i(TAG, "dragText " + text + " with bitmap " + content.getWidth() + "x" + content.getHeight());
    }
}
