package mitara.app.tracker;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the vendor OS's analytics service, which is not available here. Each call logs
 * what it was given under the tag "Agent".
 */
public class Agent {
    private static final String TAG = "Agent";
    private static final Agent sInstance = new Agent();

    public static Agent getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public void onNewUser() {
        Log.i(TAG, "onNewUser");
    }

    public void onLaunch() {
        Log.i(TAG, "onLaunch");
    }

    public void onEvent(String event) {
        Log.i(TAG, "onEvent " + event);
    }

    public void onStatusDataChanged(String status, String key, String data) {
        Log.i(TAG, "onStatusDataChanged " + status + " " + key + " " + data);
    }

    public void onAttach(String page, String orientation) {
        Log.i(TAG, "onAttach " + page + " " + orientation);
    }

    public void onDetach(String page, String orientation) {
        Log.i(TAG, "onDetach " + page + " " + orientation);
    }

    public void flush() {
        Log.i(TAG, "flush");
    }
}
