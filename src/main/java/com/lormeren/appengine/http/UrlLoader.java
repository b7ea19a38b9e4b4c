/*
 * Performs one HTTP request described by a Request and delivers the resulting Response to a
 * callback from a background thread. execute stores the callback and starts a thread that runs
 * this object's call() on a single-thread executor, then waits for it for at most timeoutInSec
 * seconds. call() opens the connection, applies timeouts and headers, writes any POST body, and
 * then fills the Response with body, status and headers. Errors and timeouts are recorded in the
 * Response instead of being thrown to the caller. hasDataEncrypted must be set before execute when
 * the body needs decrypting.
 */
package com.lormeren.appengine.http;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lormeren.appengine.configuration.IAGCipher;
import com.lormeren.appengine.http.streamreader.StreamReaderFactory;
import com.lormeren.appengine.info.ApplicationInfo;
import com.lormeren.appengine.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;


public class UrlLoader implements Callable<Response> {

  /**
   * When true, writeResponseBody decrypts the body with the application key; the worker thread
   * reads it, so set it before execute.
   */
  public boolean hasDataEncrypted;
  private final static String TAG = "UrlLoader";
  //region Headers Constants
  private final static String X_GZ_APP_IDENTIFIER = "X-GZ-APP-IDENTIFIER";
  private final static String X_GZ_PLATFORM = "X-GZ-PLATFORM";
  private final static String X_GZ_DEVICE_MODEL = "X-GZ-DEVICE-MODEL";
  private final static String X_GZ_OS_VERSION = "X-GZ-OS-VERSION";
  private final static String X_GZ_APP_VERSION = "X-GZ-APP-VERSION";
  private final static String X_GZ_APP_BUILD = "X-GZ-APP-BUILD";
  private final static String X_GZ_APPENGINE_PLUGINS = "X-GZ-APPENGINE-PLUGINS";
  private final static String X_GZ_APPENGINE_VERSION = "X-GZ-APPENGINE-VERSION";
  //endregion

  private Runnable runnable;
  private Logger logger = Logger.getLogger("AppEngine", getClass().getName());
  private Request request;
  /**
   * Overall deadline for the worker. From the constructor, read 10000 ms plus connect 5000 ms
   * gives 15 s; integer division drops remainders, so a 1500 ms total gives 1 s.
   */
  private Integer timeoutInSec;
  /**
   * Set by execute before the thread starts, so the waiting thread sees it when it calls
   * onResponse.
   */
  private IRequestCallback requestCallback;

  public UrlLoader(Request request) {
    this.request = request;
    this.timeoutInSec =
        (request.getReadTimeout() + request.getConnectTimeout()) / 1000;
    this.runnable = new Runnable() {
      @Override
      public void run() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Wraps this loader so call() runs on the executor thread while this thread blocks in
        // futureTask.get until the deadline.
        FutureTask<Response> futureTask = new FutureTask<Response>(UrlLoader.this);
        executor.execute(futureTask);
        doRequest(executor, futureTask);
      }

      private void doRequest(ExecutorService executor,
          FutureTask<Response> futureTask) {
        // Starts as an empty Response so that a timeout or failure still produces an object to
        // fill with an error and hand to the callback.
        Response response = new Response();

        try {
          response = futureTask.get(timeoutInSec, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
          logger.error("Request timeout - %s [url: %s]", e.getMessage(), request.getUrl());
          // cancel(true) interrupts the worker thread; the timeout error is reported whether or
          // not the connection actually stops.
          futureTask.cancel(true);
          executor.shutdown();
          response.setError(new Response.ResponseError(Response.ResponseErrorStatus.TIMEOUT, e.getMessage()));
        } catch (Exception e) {
          logger.error("Error loading configuration - %s [url: %s]", e.getMessage(), request.getUrl());
          response.setError(new Response.ResponseError(Response.ResponseErrorStatus.GENERIC_ERROR, e.getMessage()));
        }
        executor.shutdown();
        // Runs on the thread started by execute, not on the caller's thread, and is reached on
        // success, on timeout and on error alike.
        requestCallback.onResponse(response);
      }
    };
  }

  /**
   * Replaces the deadline derived from the request's timeouts with an explicit number of seconds.
   */
  public UrlLoader(Request request, Integer timeoutInSec) {
    this(request);
    this.timeoutInSec = timeoutInSec;
  }

  /**
   * Returns immediately; each call creates a new thread, and through run a new executor.
   */
  public void execute(IRequestCallback requestCallback) {
    this.requestCallback = requestCallback;
    new Thread(this.runnable).start();
  }

  @Override
  public Response call() throws Exception {
    HttpURLConnection urlConnection;
    Response response = new Response();


    try {
      logger.verbose("Loading url: %s", request.getUrl());
      String urlGet = request.getUrl();

      urlConnection = generateUrlConnection(urlGet);
      configTimeouts(request, urlConnection);
      writeDefaultHeaders(urlConnection);
      writeCustomHeaders(urlConnection);

      HttpMethod method = request.getHttpMethod();
      // GET sends no body and only POST writes output; form data takes precedence over a JSON body
      // when both are present.
      switch (method) {
        case GET:
          break;
        case POST:
          if (request.getFormData().size() > 0) {
            //form-data
            String data = writeFormParams(request.getFormData());
            OutputStreamWriter out =
                new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
            out.write(data);
            out.flush();
          } else if (!TextUtils.isEmpty(request.getBodyData())) {
            //json
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            OutputStreamWriter out =
                new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
            out.write(request.getBodyData());
            out.flush();
          } else {
            logger.info("Your POST request is sending without body or form data!");
          }
          break;
        default:
          logger.warn(TAG, String.format("Http method %s not implemented!", method.toString()));
          break;
      }

      // The body is read first, which makes the connection send the request; the status and header
      // calls then use the response already received.
      writeResponseBody(response, urlConnection);
      writeHttpStatus(response, urlConnection);
      writeResponseHeaders(response, urlConnection);

    } catch (IOException e) {
      logger.error(e, e.getMessage());
      response.setError(new Response.ResponseError(Response.ResponseErrorStatus.GENERIC_ERROR, e.getMessage()));
    }

    return response;
  }

  private void configTimeouts(Request request,
      HttpURLConnection urlConnection) {
    // +1000ms timeout to wait the TimeoutException thrown by the ExecutorService
    final int extraTimeMs = 1000;
    // Example: connect 5000 ms and read 10000 ms become 6000 and 11000 ms on the connection; a
    // null value leaves the connection's default in place.
    Integer connectTimeout = request.getConnectTimeout();

    if (connectTimeout != null) {
      urlConnection.setConnectTimeout(connectTimeout + extraTimeMs);
    }

    Integer readTimeout = request.getReadTimeout();
    if (readTimeout != null) {
      urlConnection.setReadTimeout(readTimeout + extraTimeMs);
    }
  }

  private void writeDefaultHeaders(HttpURLConnection urlConnection) {
    ApplicationInfo appInfo = ApplicationInfo.getInstance();
    urlConnection.setRequestProperty(X_GZ_APP_IDENTIFIER, appInfo.getAppIdentifier());
    urlConnection.setRequestProperty(X_GZ_PLATFORM, "ANDROID");
    urlConnection.setRequestProperty(X_GZ_DEVICE_MODEL, appInfo.getDeviceModel());
    urlConnection.setRequestProperty(X_GZ_OS_VERSION, String.valueOf(appInfo.getAndroidApiVersion()));
    urlConnection.setRequestProperty(X_GZ_APP_VERSION, appInfo.getAppVersion());
    urlConnection.setRequestProperty(X_GZ_APP_BUILD, String.valueOf(appInfo.getAppVersionCode()));

    // Joins registered plugins as key:value pairs separated by semicolons in the map's iteration
    // order, e.g. {a=1, b=2} gives a:1;b:2; no plugins gives an empty header value.
    StringBuilder pluginsHeader = new StringBuilder();
    Map<String, String> plugins = appInfo.getRegisteredPlugins();

    for (String pluginName : plugins.keySet()) {
      String plugin = pluginName + ":" + plugins.get(pluginName);
      if (pluginsHeader.length() == 0) {
        pluginsHeader.append(plugin);
      } else {
        pluginsHeader.append(";");
        pluginsHeader.append(plugin);
      }
    }

    urlConnection.setRequestProperty(X_GZ_APPENGINE_PLUGINS, pluginsHeader.toString());
    urlConnection.setRequestProperty(X_GZ_APPENGINE_VERSION, appInfo.getAppEngineVersion());
  }

  private void writeCustomHeaders(HttpURLConnection urlConnection) {
    // Applied after the default headers, so a custom header with the same name replaces the
    // default value.
    Map<String, String> headers = request.getHeaders();
    for (String key : headers.keySet()) {
      String value = headers.get(key);
      urlConnection.setRequestProperty(key, value);
    }
  }

  /**
   * Encodes keys and values as application/x-www-form-urlencoded in UTF-8, e.g. {x=1, y=a b}
   * becomes x=1&y=a+b; an empty map gives an empty string.
   */
  private String writeFormParams(Map<String, String> formData) throws UnsupportedEncodingException {

    StringBuilder body = new StringBuilder();
    boolean isFirstParam = true;

    for (String key : formData.keySet()) {
      if (isFirstParam) {
        isFirstParam = false;
      } else {
        body.append("&");
      }
      body.append(URLEncoder.encode(key, "UTF-8"));
      body.append("=");
      body.append(URLEncoder.encode(formData.get(key), "UTF-8"));
    }

    return body.toString();
  }

  @NonNull
  private HttpURLConnection generateUrlConnection(String configUrl) throws IOException {
    URL url = new URL(configUrl);
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    urlConnection.setRequestMethod(request.getHttpMethod().name());

    // Only POST enables output, so getOutputStream in call() is reached only for POST.
    if (HttpMethod.POST.equals(request.getHttpMethod())) {
      urlConnection.setDoOutput(true);
    }
    return urlConnection;
  }

  private void writeResponseBody(Response response,
      HttpURLConnection urlConnection) throws IOException {
    String responseBody = readResponseBody(urlConnection);

    if (hasDataEncrypted) {
      byte[] key = ApplicationInfo.getInstance().getAppKey();

      // A missing or empty key throws IOException, which call() turns into a GENERIC_ERROR
      // Response.
      if (key == null || key.length == 0) {
        throw new IOException("Cannot find the application key. Please setup the application key in your app client");
      } else {

        // The associated data is the identifier, an underscore and the version, e.g. identifier
        // app.id with version 1.2 gives app.id_1.2.
        byte[] associatedData = (ApplicationInfo.getInstance().getAppIdentifier()
            + "_"
            + ApplicationInfo.getInstance().getAppVersion())
            .getBytes(Charset.defaultCharset());
        try {
          responseBody = IAGCipher.decrypt(key, associatedData, responseBody);
        } catch (Exception ex) {
          // A decryption failure raises no error: the Response gets a null body, and the HTTP
          // status is still set.
          responseBody = null;
        }
      }
    }

    response.setBody(responseBody);
  }

  private void writeHttpStatus(Response response,
      HttpURLConnection urlConnection) throws IOException {
    int httpStatus = urlConnection.getResponseCode();
    response.setHttpStatus(httpStatus);
  }

  private void writeResponseHeaders(Response response,
      HttpURLConnection urlConnection) {
    Map<String, List<String>> headers = urlConnection.getHeaderFields();
    // Each header's values are concatenated with no separator, so values a and b become ab; the
    // status line, which HttpURLConnection lists under a null key, is kept because HashMap accepts
    // null keys.
    Map<String, String> singleStringHeader = new HashMap<>(headers.size());
    for (String key : headers.keySet()) {
      String header = TextUtils.join("", headers.get(key));
      singleStringHeader.put(key, header);
    }
    response.setHeaders(singleStringHeader);
  }

  private String readResponseBody(HttpURLConnection urlConnection) throws IOException {
    // StreamReaderFactory chooses which stream to read from the connection; bytes are copied one
    // at a time until the end of the stream.
    InputStream inputStream =
        StreamReaderFactory.create(urlConnection).read();
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    int b;

    String buffer = "";
    try {
      b = inputStream.read();
      while (b != -1) {
        result.write(b);
        b = inputStream.read();
      }

      inputStream.close();
      // Decodes with the platform default charset; if reading fails, the method logs the error and
      // returns an empty string.
      buffer = result.toString();
    } catch (IOException e) {
      logger.error(e, e.getMessage());
    }

    return buffer;
  }
}
