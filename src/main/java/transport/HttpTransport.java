/*
 * Performs one HTTP request per start and exposes the response body as the input stream and, for
 * POST, the request body as the output stream. The url comes from the constructor; method must be
 * assigned before start, and rangeStart/rangeEnd optionally request a byte range. A response with
 * a known positive length is wrapped so that StreamTransport.readAvailable can tell when the body
 * is finished.
 */
package transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public final class HttpTransport extends StreamTransport {
    public InputStream inputStream;
    public OutputStream outputStream;

    /**
     * A Range header is sent only when rangeEnd is above 0, so the default of 0 requests the whole
     * resource.
     */
    public int rangeStart, rangeEnd;
    public String url;

    /* HTTP request method */
    public String method;

    public HttpURLConnection connection;

    /**
     * Constructs an http transport object.
     *
     * @param url the address to request
     */
    public HttpTransport(String url) {
        this.url = url;
        rangeStart = 0;
        rangeEnd = 0;
    }

    @Override
    public final InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public final OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public final void onStopChecked() {
        try {
            if (outputStream != null) outputStream.close();
        } catch (Exception ignored) {
            outputStream = null;
        }

        try {
            if (connection != null) connection.disconnect();
        } catch (Exception ignored) {
            connection = null;
        }

        try {
            if (inputStream != null) inputStream.close();
        } catch (Exception ignored) {
            inputStream = null;
        }
    }

    @Override
    public final void onStartChecked() {
        try {
            connection = openConnection(url, rangeStart, rangeEnd);
            InputStream stream;
            try {
                // A positive Content-Length wraps the body in LengthLimitedInputStream; an unknown
                // length (-1) or 0 leaves the raw stream.
                int contentLength = connection.getContentLength();
                InputStream rawInput = connection.getInputStream();
                stream = contentLength > 0 ? new LengthLimitedInputStream(rawInput, contentLength) : rawInput;
            } catch (IOException e) {
                throw new HttpException(10001, e.getMessage());
            }
            inputStream = stream;
            OutputStream output = null;
            // Only POST gets an output stream; for any other method outputStream is set to null.
            if (method.toLowerCase(Locale.ENGLISH).equals("post"))
                try {
                    output = connection.getOutputStream();
                } catch (IOException e) {
                    throw new HttpException(10002, e.getMessage());
                }
            outputStream = output;
        } catch (Exception e) {
            // Any failure, including the HttpException codes above, is printed and the transport
            // is stopped rather than the error propagated.
            e.printStackTrace();
            stopSafely();
        }
    }

    public final HttpURLConnection openConnection(String url, long rangeStart, long rangeEnd) throws HttpException {
        URL address;
        HttpURLConnection httpConn = null;
        int responseCode = 200;
        try {
            address = new URL(url);
            httpConn = (HttpURLConnection) address.openConnection();
            httpConn.setConnectTimeout(5000); //设置超时时间为5秒
            httpConn.setRequestMethod(method.toUpperCase(Locale.ENGLISH));
            // E.g. rangeStart 0 and rangeEnd 1023 send "bytes=0-1023".
            if (rangeEnd > 0) httpConn.setRequestProperty(
                    "Range", "bytes=" + rangeStart + "-" + rangeEnd);
            httpConn.connect();
            responseCode = httpConn.getResponseCode();
            // 206 is accepted alongside 200 because a range request answers with Partial Content;
            // other statuses disconnect and throw with the status as the code.
            if (responseCode == 200 || responseCode == 206) return httpConn;
            httpConn.disconnect();
            throw new HttpException(responseCode, "http error");
        } catch (IOException e) {
            // I/O failures while connecting return null instead of throwing.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * code holds either an HTTP status or one of the numbers set in onStartChecked.
     */
    public final class HttpException extends Exception {
        private int code;

        public HttpException(int errorCode, String message) {
            super(message);
            code = errorCode;
        }
    }

    /**
     * Reports the part of the response's content length not yet read as the number of available
     * bytes, and ends the body there.
     */
    public static final class LengthLimitedInputStream extends InputStream {
        public InputStream wrapped;
        public int length;

        public LengthLimitedInputStream(InputStream rawInput, int rawLength) {
            this.wrapped = rawInput;
            this.length = rawLength;
        }

        /**
         * Returns the number of bytes of the content length not yet read.
         */
        @Override
        public final int available() {
            // readAvailable treats 0 here as the end of the body and returns -1.
            return length;
        }

        @Override
        public final int read() throws IOException {
            // Once the content length is used up, reads report end of stream even if the
            // connection has more bytes; e.g. with length 3, the fourth read returns -1.
            if (length <= 0) return -1;
            int b = wrapped.read();
            // A -1 from the wrapped stream leaves the count unchanged.
            if (b >= 0) length--;
            return b;
        }
    }
}
