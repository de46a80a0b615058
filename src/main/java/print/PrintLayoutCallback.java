package print;

import android.os.CancellationSignal;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

public final class PrintLayoutCallback extends PrintDocumentAdapter.LayoutResultCallback {
    public final PrintSession session;

    public PrintLayoutCallback(PrintSession session) {
        this.session = session;
    }

    @Override
    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        Log.d("PDF", "onLayoutFinished: Layout succeeded.");
        PrintSession session = this.session;
        Log.d("PDF", "onLayoutSuccess onWrite:");
        // A successful layout goes straight into the write pass. From here the write callback owns
        // cleanup.
        session.adapter.onWrite(session.pageRanges, session.descriptor, new CancellationSignal(), new PrintWriteCallback(session));
    }

    @Override
    public void onLayoutFailed(CharSequence error) {
        Log.d("PDF", "onLayoutFailed: " + error);
        // A failed layout releases the session. That closes the descriptor and reports failure to
        // the listener.
        this.session.release();
    }
}
