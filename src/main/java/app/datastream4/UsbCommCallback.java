/*
 * Stateless callback with two shared instances: a state change only reads a constant and does
 * nothing with it, and an error is forwarded, cause and exception, to UsbComm.reportState.
 */
package app.datastream4;

import app.datastream2.StateListener;
import app.vci.ErrorListener;
import com.ralmezo.platform.UsbComm;

public final class UsbCommCallback implements StateListener,
        ErrorListener {


    public static final UsbCommCallback INSTANCE = new UsbCommCallback();

    public static final UsbCommCallback ALT_INSTANCE = new UsbCommCallback();

    @Override
    public final void onStateChanged(final int state) {
        // 仅读取常量，结果未使用
        int unsetIndex = SelectedDataStreamFragment.UNSET_INDEX;
    }

    @Override
    public final void onError(final int cause, final Exception exception) {
        UsbComm.reportState(cause, exception);
    }

}
