/*
 * OkHttp interceptor that retries a request up to ten times until a response reports success.
 */
package app.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class RetryInterceptor implements Interceptor {
    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        IOException lastException = null;
        Response response = null;

        // Each attempt after the first is followed by a one-second pause, and an unsuccessful
        // response is closed before the next try so its connection is freed.
        for (int i = 0; i < 10; i++) {
            try {
                if (response != null) {
                    response.close();
                    response = null;
                }
                response = chain.proceed(request);
                if (response.isSuccessful()) {
                    return response;
                }
            } catch (IOException e) {
                lastException = e;
            }

            if (i >= 1) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Retry interrupted", e);
                }
            }
        }

        // An IOException from any attempt is rethrown even if a later attempt produced a response;
        // otherwise the last unsuccessful response is returned.
        if (lastException != null) {
            throw lastException;
        }
        return response;
    }
}
