package print;

import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

import com.peldatix.JavascriptEventBridge;

import java.io.IOException;

/**
 * State for one WebView print-to-PDF pass. pageRanges and descriptor must be set before the write
 * pass starts, and both are cleared when it ends.
 */
public final class PrintSession {
    public PageRange[] pageRanges;
    public ParcelFileDescriptor descriptor;
    public SessionCallback layoutCallback;
    public PrintDocumentAdapter adapter;
    public String documentName;

    public PrintSession(WebView webView, SessionCallback callback) {
        this.layoutCallback = callback;
        if (this.adapter == null) {
            this.adapter = webView.createPrintDocumentAdapter();
        }
    }

    /**
     * Failure path: close errors are only logged, the fields are cleared, and a
     * JavascriptEventBridge listener is told the print failed.
     */
    public void release() {
        if (this.descriptor != null) {
            try {
                this.descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.descriptor = null;
        }
        this.pageRanges = null;

        if (this.layoutCallback != null) {
            ((JavascriptEventBridge) this.layoutCallback).notifyPrintPdfFailed();
        }
    }

    public interface SessionCallback {
    }
}
