package mitara.api;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the vendor OS's view helpers: a press is a force touch when its pressure is above
 * that of an ordinary touch (1.0).
 */
public class ViewSmt {
    private static final ViewSmt sInstance = new ViewSmt();

    public static ViewSmt getInstance() {
        return sInstance;
    }

    public boolean isForceTouch(View view, Context context, float pressure) {
        return pressure > 1.0f;
    }
}
