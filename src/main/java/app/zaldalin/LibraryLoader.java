/*
 * Loads the native library as a worker task. It runs only once its owning channel reports started.
 * The library path is the directory that holds the environment's entry assembly, with a trailing
 * slash added. loadLibrary returns 0 on success and 1 when that path is empty or the load fails.
 * On a failed load it first calls the optional failure listener, and it ignores any exception the
 * listener throws.
 */
package app.zaldalin;

import android.text.TextUtils;

import app.loader.DiagnosticLoader;
import app.vm.FailureListener;
import com.ralmezo.platform.MyExport;
import message.channel.Recyclable;

import java.io.File;
import java.util.Objects;

public final class LibraryLoader<MessageType extends Recyclable> implements PlaybackWorker
{
    public FailureListener listener;
    public DummyChannel<?> owner;
    public DiagnosticLoader environment;

    public LibraryLoader(DummyChannel owner, DiagnosticLoader environment)
    {
        this.owner = owner;
        Objects.requireNonNull(owner);
        this.environment = environment;
    }

    public final int loadLibrary()
    {
        String filePath1 = environment.packageInfo.getEntryAssembly();
        if (TextUtils.isEmpty(filePath1)) {
            return 1;
        }

        File file = new File(filePath1);
        // Example: an entry assembly at "/data/x/app.bin" has the parent "/data/x", so loadDynamic
        // receives "/data/x/".
        String filePath = file.getParent() + "/";
        if (!MyExport.loadDynamic(filePath))
        {
            if(this.listener != null)
            {
                try
                {
                    this.listener.onNativeFailure();
                }
                catch (Exception exp)
                {
                    //ignore.
                }
            }

            return 1;
        }

        return 0;
    }

    @Override
    public final void run()
    {
        long threadId = Thread.currentThread().getId();
        if (this.owner.isStarted())
        {
            try {
                // Any exception from the load is printed and not rethrown, so the worker ends
                // quietly.
                this.loadLibrary();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
