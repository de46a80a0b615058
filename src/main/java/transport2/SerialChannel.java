/*
 * Connects an RPC handler named "tty" to a serial port whose device path and baud rate come from
 * request parameters. createTransport builds the SerialTransport once and reuses it afterward.
 * Request payloads arrive as Base64 in the "data" parameter, are copied into a ByteBuf from the
 * handler's allocator, and are released through releasePayload. Reads are reported as handled.
 */
package transport2;

import android.text.TextUtils;
import android.util.Base64;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import rpc.RpcHandler;
import rpc.RpcRequestContext;
import rpc.RpcServiceRegistry;

import app.vehicledb.VehicleDatabase;

import transport.Transport;
import transport.SerialTransport;

public final class SerialChannel extends RpcHandler {
    public String devicePath;
    public int baudRate;
    public SerialTransport port;

    @Override
    public final void configure(VehicleDatabase message) {
        RpcRequestContext requestContext = (RpcRequestContext) message.context;
        this.devicePath = requestContext.getParam("dev");
        // A bare device name with no slash is placed under /dev. For example, "ttyS1" becomes
        // "/dev/ttyS1", while "/dev/ttyUSB0" stays as it is.
        if (!TextUtils.isEmpty(this.devicePath) && this.devicePath.indexOf("/") < 0) {
            this.devicePath = new StringBuilder("/dev/").append(this.devicePath).toString();
        }

        // Parse baud rate
        this.baudRate = 115200;
        String rateString = requestContext.getParam("rate");
        if (!TextUtils.isEmpty(rateString)) {
            try {
                // A non-numeric rate such as "fast" throws, and the method falls back to 115200.
                this.baudRate = Integer.valueOf(rateString);
            } catch (Exception e) {
                e.printStackTrace();
                this.baudRate = 115200;
            }
        }
    }

    @Override
    public final boolean handleRead(VehicleDatabase message) {
        return true;
    }

    @Override
    public final Transport createTransport() {
        // The port is created only on the first call that has a non-empty path and a rate of at
        // least 9600, and it is cached in port. A later configure does not change an existing
        // port, and a rate below 9600 makes this return null.
        if (this.port == null && !TextUtils.isEmpty(this.devicePath) && this.baudRate >= 9600) {
            this.port = new SerialTransport();
            this.port.baudRate = this.baudRate;
            this.port.path = this.devicePath;
        }
        return this.port;
    }

    @Override
    public final void onClose() {
    }

    @Override
    public final Object createPayload(RpcRequestContext requestContext) {
        String base64Data = requestContext.getParam("data");
        if (!TextUtils.isEmpty(base64Data)) {
            // The decoded bytes are copied into a buffer sized exactly to fit them. The caller
            // owns that buffer until releasePayload frees it, and an empty data parameter yields
            // null.
            byte[] dataByte = Base64.decode(base64Data, Base64.DEFAULT);
            ByteBuf content = allocator.buffer(dataByte.length);
            content.writeBytes(dataByte);
            return content;
        }
        return null;
    }

    @Override
    public final void releasePayload(Object payload) {
        if (payload != null) {
            ((ByteBuf) payload).release();
        }
    }

    public SerialChannel(ByteBufAllocator byteBufAllocator, RpcServiceRegistry rpcServiceRegistry) {
        super(true, "tty", byteBufAllocator, rpcServiceRegistry);
    }
}
