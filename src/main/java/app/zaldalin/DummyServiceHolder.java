/*
 * Builds a `DAVMDummyServiceImpl` over a new `ClientContainer` and exposes it both under its
 * concrete type and as a `DummyServiceBase` handle.
 */
package app.zaldalin;

import android.content.Context;

import app.pelnezo.ClientContainer;
import app.pelnezo.DummyServiceBase;
import com.draronex.diagnostic.davm.v1.dummy.DAVMDummyServiceImpl;

public final class DummyServiceHolder {
    public DAVMDummyServiceImpl service;
    public DummyServiceBase serviceHandle;

    public DummyServiceHolder(final Context context) {
        final ClientContainer container = new ClientContainer();
        if (service == null) {
            service = new DAVMDummyServiceImpl(context, container);
            serviceHandle = service;
        }
    }
}
