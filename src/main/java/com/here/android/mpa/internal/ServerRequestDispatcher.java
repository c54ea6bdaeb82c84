/*
 * Runs HTTP requests for ServerRequest objects on five worker threads and hands each successful
 * body to a separate group of six threads for parsing and listener callbacks. enqueue wraps a
 * request in a RequestTask, which waits for connectivity, sends GET or POST and retries, sharing a
 * budget of 20 attempts with the connectivity waits. A 200 response is fully buffered and passed
 * through deliverResponse to a ResponseDeliveryTask, which parses it and calls onRequestFinished.
 * Any other final outcome is reported to the listener by the RequestTask itself. Cancellation is
 * checked before each attempt and again before delivery.
 */
package com.here.android.mpa.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServerRequestDispatcher
        extends MapComponent
        implements ServerRequestExecutor {
    /**
     * With the core size equal to the maximum size and an unbounded queue, there are never more
     * than five concurrent requests; extra requests wait in FIFO order, and execute does not
     * reject them.
     */
    private ThreadPoolExecutor requestPool;
    /**
     * Kept apart from requestPool so that parsing and callbacks do not hold up connection threads.
     */
    private ThreadPoolExecutor deliveryPool;
    /**
     * Taken from the first getInstance call only; contexts passed later are ignored.
     */
    private Context context;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ServerRequestDispatcher instance = null;

    private ServerRequestDispatcher(final Context context) {
        this.context = context;
        requestPool = new ThreadPoolExecutor(5, 5, 5000, TimeUnit.SECONDS,
                                             new LinkedBlockingQueue<Runnable>());
        deliveryPool = new ThreadPoolExecutor(6, 6, 5000, TimeUnit.SECONDS,
                                              new LinkedBlockingQueue<Runnable>());
    }

    public static ServerRequestDispatcher getInstance(final Context context) {
        // Singleton pattern with double check used to ensure only one instance is created
        if (instance == null) {
            synchronized (ServerRequestDispatcher.class) {
                if (instance == null) {
                    instance = new ServerRequestDispatcher(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once; the request runs later on a requestPool thread.
     */
    @Override
    public void enqueue(final ServerRequest request) throws ServerRequestException {
        // first queue the request in generic list
        // pick up the request and execute based on availability of server connection threads
        synchronized (requestPool) {
            requestPool.execute(new RequestTask(request));
        }

    }

    /**
     * Called by readResponse after the body is fully in memory, so parsing runs off the connection
     * thread.
     */
    public void deliverResponse(final ServerRequest request, final InputStream responseStream)
            throws ServerRequestException {
        synchronized (deliveryPool) {
            deliveryPool.execute(new ResponseDeliveryTask(request, responseStream));
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network. With a null context this
     * reports true, so requests go ahead without a check.
     */
    private boolean isNetworkAvailable() {
        if (context != null) {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) context
                                                  .getSystemService(Context.CONNECTIVITY_SERVICE);
            return connectivityManager.getActiveNetworkInfo() != null;
        }

        return true;
    }

    /**
     * Static, so it touches no dispatcher state and works only with the request and stream it was
     * given.
     */
    private static class ResponseDeliveryTask
            implements Runnable {
        private InputStream stream;
        private ServerRequest request;

        public ResponseDeliveryTask(final ServerRequest request, final InputStream stream) {
            this.stream = stream;
            this.request = request;
        }

        /**
         * If the request has no listener, nothing happens: the stream is neither parsed nor
         * closed.
         */
        @Override
        public void run() {
            // process further response from server (like parsing bytearray into particular object)
            if (request.getListener() != null) {
                if (!request.isCancelled()) {
                    // parseResponse reads the in-memory copy, and errors from close are ignored so
                    // that the listener is still notified.
                    request.parseResponse(stream);
                    try {
                        stream.close();
                    } catch (Exception e) {

                    }
                    // The listener is read again after parsing and null-checked again, so a
                    // listener removed during parsing gets no call.
                    final ServerRequestListener callback = request.getListener();
                    if (callback != null) {
                        callback.onRequestFinished(request);
                    }
                } else {
                    // A request cancelled before delivery gets onCancelled only if it is a
                    // CancellableServerRequest; any other request gets no callback.
                    if (request instanceof CancellableServerRequest) {
                        ((CancellableServerRequest) request).onCancelled();
                    }
                }
            }
        }
    }

    /**
     * Inner rather than static so that it can call isNetworkAvailable and deliverResponse on the
     * dispatcher.
     */
    private class RequestTask
            implements Runnable {
        private ServerRequest request;

        public RequestTask(final ServerRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // A request cancelled before it starts gets no connection and no callback.
            if (!request.isCancelled()) {
                // open actual server communication just before the request is executed
                HttpURLConnection httpURLConnection = null;
                // -1 means there is no usable response yet; the loop repeats while it stays -1.
                int responseCode = -1;

                // Record the time the request was started.
                request.setRequestTime(System.currentTimeMillis());

                // Both connectivity waits and connection tries count toward the 20. Example: three
                // 4-second waits bring attempts to 3, and the first connection try becomes attempt
                // 4. If all 20 waits pass with no network (about 80 s), one connection try is
                // still made with attempts at 21.
                for (int attempts = 0;
                     responseCode == -1 && attempts < 20
                             && !request.isCancelled(); ) {
                    try {
                        // make sure we have internet connection before opening connection to server
                        while (!isNetworkAvailable() && attempts
                                < 20) {
                            // wait needs this task's monitor and acts as a 4-second pause that can
                            // be interrupted; an interrupt lands in the InterruptedException
                            // handler below.
                            synchronized (this) {
                                attempts++;
                                wait(4000);
                            }
                        }

                        attempts++;
                        // The count given to the request includes the passes spent waiting for the
                        // network.
                        request.setAttemptCount(attempts);

                        // The connection is passed through the New Relic HttpInstrumentation
                        // wrapper and cast back to HttpURLConnection.
                        httpURLConnection = (HttpURLConnection) HttpInstrumentation
                                .openConnection(request.getUrl().openConnection());
                        // Connecting and each read are limited to 5 seconds.
                        httpURLConnection.setConnectTimeout(5000);
                        httpURLConnection.setReadTimeout(5000);
                        httpURLConnection.setDoInput(true);
                        // allow post call only if content present
                        if (request.getContent() != null) {
                            // Only requests with content are sent as POST; otherwise the method
                            // stays at the default GET. Writing to getOutputStream opens the
                            // connection itself, before connect is called.
                            httpURLConnection.setRequestMethod("POST");
                            if (request.useEmptyContentType()) {
                                // When useEmptyContentType is set, the header is sent with an
                                // empty value instead of the request's content type.
                                httpURLConnection.setRequestProperty("Content-type", "");
                            } else {
                                httpURLConnection.setRequestProperty("Content-type",
                                                                     request.getContentType());
                            }
                            httpURLConnection.setDoOutput(true);
                            httpURLConnection.getOutputStream().write(request.getContent());
                        }
                        httpURLConnection.connect();

                        // getResponseCode returns -1 when the reply is not valid HTTP, which
                        // leaves the loop condition true and causes a retry.
                        responseCode = httpURLConnection.getResponseCode();

                        request.setResponseCode(responseCode);
                        // Any positive code ends the loop, with no retry for statuses such as 500.
                        // Only 200 has its body read; 401 and 403 log the error body, and other
                        // codes are just recorded.
                        if (responseCode > 0) {
                            switch (responseCode) {
                                case HttpURLConnection.HTTP_OK:
                                    // request completed successfully, read response out and parcel it
                                    request = readResponse(httpURLConnection, request);
                                    break;
                                case HttpURLConnection.HTTP_UNAUTHORIZED:
                                case HttpURLConnection.HTTP_FORBIDDEN:
                                    // attempted to authroize using wrong credentials
                                    Log.e("HERE",
                                          readErrorStream(httpURLConnection));
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (UnknownHostException e) {
                        // responseCode is still -1 in every handler, because getResponseCode did
                        // not return, so the loop retries until attempts reaches 20. The code set
                        // on the request says which failure happened last: 404 for an unknown host
                        // or a bad URL, 500 for other I/O errors or an interrupt.
                        request.setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
                        Log.e(getClass().getName(),
                              "UnknownHostException : while creating server connection. | "
                                      + e
                                                .getMessage() + " for URL: "
                                      + maskCredentials(
                                                request.getUrl().toString()));
                    } catch (MalformedURLException e) {
                        request.setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
                        Log.e(getClass().getName(),
                              "MalformedURLException : while creating server connection. | "
                                      + e
                                                .getMessage() + " for URL: "
                                      + maskCredentials(
                                                request.getUrl().toString()));
                    } catch (IOException e) {
                        request.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                        Log.e(getClass().getName(),
                              "IOException : while creating server connection. | " + e
                                                                                          .getMessage()
                                      + " for URL: " + maskCredentials(
                                                request.getUrl().toString()));
                        if (attempts < 20) {
                            responseCode = -1;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt does not end the loop; the next pass runs as usual.
                        request.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                        Log.e(getClass().getName(),
                              "Interrupted Exception: while creating server connection. | "
                                      + e.getMessage()
                                      + " for URL: " + maskCredentials(
                                                request.getUrl().toString()));
                    } finally {
                        // Runs after the last pass, when it got no 200 or its body could not be
                        // read, so a listener gets onRequestFinished once for one request. A 200
                        // reaches the listener through the delivery task instead.
                        if ((responseCode != -1 || attempts >= 20) &&
                                request.getResponseCode() != HttpURLConnection.HTTP_OK &&
                                request.getListener() != null &&
                                !request.isCancelled()) {
                            request.getListener().onRequestFinished(request);
                        }
                        // Disconnecting after each pass is safe for a 200, because readResponse
                        // has already copied the body into memory.
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    }
                }
            }
            // Drops the reference so that the finished task no longer holds the request.
            request = null;
        }

        /**
         * Each value runs up to the next '&'. Example: "q?app_id=abc&x=1" becomes
         * "q?app_id={APP_ID}&x=1". Values of app_token and app_code are replaced in the same way.
         */
        private String maskCredentials(String url) {
            String masked = url.replaceAll("app_id=[^&]*", "app_id={APP_ID}");

            masked = masked.replaceAll("app_token=[^&]*", "app_token={APP_TOKEN}");
            masked = masked.replaceAll("app_code=[^&]*", "app_code={APP_CODE}");
            return masked;
        }

        // generate readable Strings from ErrorStream
        private String readErrorStream(HttpURLConnection connection) {
            InputStream inputStream = null;
            String message;
            try {
                // getErrorStream can return null when the server sent no error body; read then
                // throws a NullPointerException, which is caught as a RuntimeException and gives
                // the placeholder message.
                inputStream = connection.getErrorStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                for (int len = -1; (len = inputStream.read(buf, 0, buf.length)) != -1; ) {
                    buffer.write(buf, 0, len);
                }
                buffer.flush();
                // The body is decoded as UTF-8 whatever charset the server declared.
                message = buffer.toString(Charset.forName("UTF-8").toString());
            } catch (RuntimeException e) {
                message = "RuntimeException : while opening error stream";
            } catch (Exception e) {
                message = "Exception : while opening error stream";
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    // A failed close replaces the message even if the body was read successfully.
                    message = "Exception : while closing error stream";
                }
            }
            return message;
        }

        /**
         * Buffers the whole body so the connection can be disconnected straight after. Parsing
         * happens later on the delivery pool from the in-memory copy. If reading fails, the
         * request carries 500, which the finally block passes to the listener.
         */
        private ServerRequest readResponse(final HttpURLConnection connection,
                                           final ServerRequest request) {
            InputStream inputStream = null;
            try {
                inputStream = connection.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int bytesRead = -1;
                while ((bytesRead = inputStream.read(buf, 0, buf.length)) != -1) {
                    buffer.write(buf, 0, bytesRead);
                }
                buffer.flush();

                final byte[] responseData = buffer.toByteArray();
                final ByteArrayInputStream bais = new ByteArrayInputStream(responseData);
                // The response time is stamped after the whole body has arrived and before it is
                // handed to the delivery pool.
                request.setResponseTime(System.currentTimeMillis());
                deliverResponse(request, bais);
            } catch (IOException e) {
                Log.e(getClass().getName(),
                      "IOException : while parseing the response from server. | " + e
                                                                                             .getMessage());
                request.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Log.e(getClass().getName(),
                          "IOException : while closing input stream. | " + e.getMessage());
                    request.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                }
            }
            return request;
        }
    }
}
