/*
 * Run task that copies the package's entry assembly into the app files directory and runs the copy
 * through NativeCoreInterface, returning its result.
 */
package message.channel;

import android.content.Context;
import android.text.TextUtils;

import app.archive.FileUtils;

import com.draronex.diagnostic.davm.NativeCoreInterface;

public final class NativeRunTask<MessageType extends Recyclable> extends ServiceTask<MessageType> {

    public NativeRunTask(AbstractMessageService<MessageType> service) {
        super(service);
    }

    @Override
    public final int execute() {
        Context context = service.context;
        int result = 0;
        String entryAssembly = packageInfo.getEntryAssembly();
        // Run version 1 for the SchemaV1 schema, 2 for any other.
        int runVersion = packageInfo.getSchema().equals("SchemaV1") ? 1 : 2;
        int cmdLen = 0;
        String[] args = this.args;
        String[] params = args;
        int defaultValue = NativeCoreInterface.DEFAULT_VALUE;
        // The argument count is 0 when args is null or empty; args stays null unless it is set
        // after construction.
        if (args != null && args.length > 0) {
            cmdLen = params.length;
        }
        entryAssembly = FileUtils.copyFileStream(entryAssembly, new StringBuilder().append(context.getFilesDir().getAbsolutePath()).append("/").append(FileUtils.getFileName(entryAssembly)).toString());
        // An empty path from the copy skips the native run, and 0 is returned.
        if (!TextUtils.isEmpty(entryAssembly)) {
            result = NativeCoreInterface.run(entryAssembly, runVersion, cmdLen, params);
        }
        return result;
    }
}
