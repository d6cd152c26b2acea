package cn.rongcloud.wrapper.capture;

/**
 * Implemented by the library's caller; receives each captured crash, keys joined by '|' pairing by
 * position with values.
 */
public interface RongCrashCaptureCallback {
    /**
     * The tests expect keys split on '|' to give as many names as values has entries.
     */
    void onCapture(int sdkType, String type, String keys, Object... values);
}
