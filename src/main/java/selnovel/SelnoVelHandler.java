/*
 * Logs each file-channel event and hands it on to the ReportCacheWriter. Open calls handleActive,
 * close calls handleRegistered and write calls writeMessage. Read calls handleEvent after logging
 * the payload as UTF-8 text.
 */
package selnovel;

import android.util.Log;

import com.draronex.appcore.report.ReportCacheWriter;

import io.netty.buffer.ByteBuf;

import rpc.InboundHandler;
import rpc.OutboundHandler;

public final class SelnoVelHandler implements InboundHandler, OutboundHandler {


  @Override
  public final void onOpen(ReportCacheWriter reportCacheWriter) {
    Log.i("SelnoVelHander", "file channel opened.");
    reportCacheWriter.handleActive();
  }

  @Override
  public final void onClose(ReportCacheWriter reportCacheWriter) {
    Log.i("SelnoVelHander", "file channel closed.");
    reportCacheWriter.handleRegistered();
  }

  @Override
  public final void onWrite(ReportCacheWriter reportCacheWriter, Object msg) {
    Log.i("SelnoVelHander", "write data into file.");
    reportCacheWriter.writeMessage(msg);
  }

  @Override
  public final void onRead(ReportCacheWriter reportCacheWriter, Object msg) {
    // array() throws for a buffer with no backing array, but that exception is caught below, so
    // the message is still forwarded to handleEvent.
    ByteBuf buf = (ByteBuf) msg;
    try {
      // Decoding moves neither index, so the same buffer is passed on below unread.
      String text = new String(buf.array(), buf.arrayOffset() + buf.readerIndex(), buf.readableBytes(), "UTF-8");
      Log.i("SelnoVelHander", "read data from file:" + text);
    } catch (Exception e) {
      e.printStackTrace();
    }
    reportCacheWriter.handleEvent(msg);
  }
}
