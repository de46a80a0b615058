package print;

import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.util.Log;

import com.peldatix.JavascriptEventBridge;

import java.io.IOException;

public final class PrintWriteCallback extends PrintDocumentAdapter.WriteResultCallback {
    public final PrintSession session;

    public PrintWriteCallback(PrintSession session) {
        this.session = session;
    }

    @Override
    public void onWriteFinished(PageRange[] pages) {
        Log.d("PDF", "onWriteFinished: Write succeeded.");

        PrintSession session = this.session;

        // The descriptor is closed and dropped before success is reported, so the listener is
        // notified only after the output is closed.
        if (session.descriptor != null) {
            try {
                session.descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            session.descriptor = null;
        }
        session.pageRanges = null;

        // The listener must be a JavascriptEventBridge. Any other SessionCallback makes this cast
        // throw ClassCastException.
        if (session.layoutCallback != null) {
            ((JavascriptEventBridge) session.layoutCallback).notifyPrintPdfSuccess(session.documentName);
        }
    }

    @Override
    public void onWriteFailed(CharSequence error) {
        Log.d("PDF", "onWriteFailed: " + error);
        this.session.release();
    }
}
