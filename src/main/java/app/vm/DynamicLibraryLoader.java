/*
 * Loads the native library for a diagnostic package as the service's task. execute() takes the
 * directory of the package's entry assembly and asks MyExport to load from it. It returns 0 on
 * success and 1 otherwise, and tells the optional FailureListener when loading fails.
 */
package app.vm;

import android.text.TextUtils;

import com.ralmezo.platform.MyExport;

import java.io.File;

import app.loader.DiagnosticLoader;

import message.channel.AbstractMessageService;
import message.channel.Recyclable;
import message.channel.ServiceTask;

public final class DynamicLibraryLoader<MessageType extends Recyclable> extends ServiceTask<MessageType>
{

    public FailureListener failureListener;

    public DiagnosticLoader environment;

    public DynamicLibraryLoader(AbstractMessageService service, DiagnosticLoader environment)
    {
        super(service);
        this.environment = environment;
    }

    @Override
    public final int execute()
    {
        String entryPath = environment.packageInfo.getEntryAssembly();

        // A null or empty entry path returns 1 without loading anything or notifying the listener.
        if (!TextUtils.isEmpty(entryPath))
        {
            File dllFile = new File(entryPath);
            // For an entry path of "/pkg/bin/app.dll" the directory passed on is "/pkg/bin/", with
            // the trailing slash added here.
            String dicPath = dllFile.getParent() + "/";
            if(MyExport.loadDynamic(dicPath)){
                return 0;
            }else{
                if(failureListener!= null){
                    try{
                        // Only the load failure reaches the listener; the method still returns 1
                        // afterwards.
                        failureListener.onNativeFailure();
                    }catch(Exception e){
                        // a failing listener does not change the result
                    }

                }
            }
        } else {
            return 1;
        }
        return 1;
    }

}
