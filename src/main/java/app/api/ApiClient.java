/*
 * Sends API calls as encrypted JSON POSTs over OkHttp and turns the decrypted replies into
 * ApiResponse objects, picking the model type from the request path. A call tries each URL on the
 * request in order. If every URL fails, sendWithFallback fetches a newline-separated server list
 * from backup sources, swaps it into the request and tries once more. executeRequest runs this on
 * the caller's thread and throws on failure; executeAsync runs it on a new thread and hands the
 * body to ResultDelivery on the main looper. All calls share one lazily built client and one
 * main-thread Handler.
 */
package app.api;

import app.model.AppConfig;
import app.model.ApiModel;
import app.model.ConnectionConfig;
import app.model.ContentItem;
import app.model.LiteAppConfig;
import app.model.SpeedTestResponse;
import app.model.TicketResponse;
import app.model.User;

import app.util.CryptoUtils;
import app.util.LogUtils;
import app.util.UrlUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.fenvezo.lunavpn.activity.ExApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import exception.NoResponseException;
import exception.ParseFailureException;

public class ApiClient {
    public static final MediaType htmlMediaType = MediaType.parse("text/html; charset=utf-8");
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private static Handler mainHandler;
    private static OkHttpClient httpClient;

    /**
     * Decrypted once when the class loads; fetchBackupServer tries these three in order before it
     * falls back to DNS.
     */
    private static final String backupUrl1 = CryptoUtils.decryptDes("OaEDXfSPteufmzJAjaOhvKztB9wkNY8nASoeRyoUulr9IjYckPbYLaAPSOsUhXP6W4oRDHOkp6E=");
    private static final String backupUrl2 = CryptoUtils.decryptDes("OaEDXfSPteuoc0Nb34f8p0zn+xMsohbljg16IOLvmPY=");
    private static final String backupUrl3 = CryptoUtils.decryptDes("OaEDXfSPtetPYytcG4GhHJ6QVGH44Zf5GEtlV7VNHmsyv8IYsQViNKwlovwKvifn4GhR/qy8MOCfYYMgjshNzz5pTJs4FmAU");

    /**
     * Last backup source: queries a DNS-over-HTTPS JSON endpoint and returns the data field of the
     * first Answer record. A failed status, an empty body, a missing or empty Answer array, or any
     * exception all give null.
     */
    private static String resolveDnsBackup() {
        try {
            LogUtils.logMessage("getBackupServerByDns");
            Request request = new Request.Builder()
                    .url("https://1.1.1.1/dns-query?name=resolver.example")
                    .addHeader("Connection", "close")
                    .addHeader("accept", "application/dns-json")
                    .build();
            Response response = getHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body == null) {
                    return null;
                }
                String responseBody = body.string();
                JSONObject json = new JSONObject(responseBody);
                JSONArray array = json.getJSONArray("Answer");
                if (array.length() > 0) {
                    String ip = array.getJSONObject(0).getString("data");
                    LogUtils.logMessage("get IP: " + ip);
                    return ip;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first non-null result, so a later source is contacted only when every earlier
     * one fails; null means all four failed.
     */
    private static String fetchBackupServer() {
        String result = requestBackupUrl(backupUrl1);
        if (result == null) {
            result = requestBackupUrl(backupUrl2);
        }
        if (result == null) {
            result = requestBackupUrl(backupUrl3);
        }
        if (result == null) {
            result = resolveDnsBackup();
        }
        return result;
    }

    /**
     * Returns the raw response text, which sendWithFallback splits on newlines into server URLs. A
     * non-2xx response is closed and, like any exception, gives null.
     */
    private static String requestBackupUrl(String url) {
        try {
            LogUtils.logMessage("request backup: " + url);
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Connection", "close")
                    .build();
            Response response = getHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body == null) {
                    return null;
                }
                return body.string();
            }
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Created on first use and bound to the main looper, so posted runnables such as
     * ResultDelivery run on the UI thread; synchronized so that concurrent first calls build only
     * one.
     */
    public synchronized static Handler getMainHandler() {
        if (ApiClient.mainHandler == null) {
            ApiClient.mainHandler = new Handler(Looper.getMainLooper());
        }
        return ApiClient.mainHandler;
    }

    /**
     * Blocks the calling thread for every network round trip. Throws NoResponseException when the
     * request's URLs and the backups all fail, and ParseFailureException when the reply cannot be
     * parsed, without passing on the underlying cause.
     */
    public static <T extends ApiModel> ApiResponse<T> executeRequest(ApiRequest request) {
        String responseBody = sendWithFallback(request);
        if (responseBody == null) {
            throw new NoResponseException();
        } else {
            try {
                return parseResponse(request, responseBody);
            } catch (Exception e) {
                throw new ParseFailureException();
            }
        }
    }

    /**
     * API and backup requests share one client with a 3 second connect timeout and a 5 second read
     * timeout.
     */
    private synchronized static OkHttpClient getHttpClient() {
        if (ApiClient.httpClient == null) {
            ApiClient.httpClient = createHttpClient(3, 5);
        }
        return ApiClient.httpClient;
    }

    /**
     * Prefers the builder from SslCertificates, built with the application context. If that
     * throws, a default OkHttp builder with the same timeouts is used instead.
     */
    private static OkHttpClient createHttpClient(long connectTimeout, long readTimeout) {
        try {
            Context context = ExApplication.getContext();
            return SslCertificates.buildTrustedClientBuilder(context)
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
            return new OkHttpClient.Builder()
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .build();
        }
    }

    /**
     * Builds a fresh client for each download, separate from the shared one.
     */
    private static OkHttpClient createDownloadClient() {
        return createHttpClient(5, 5);
    }

    /**
     * Sends a plain unencrypted GET to the first URL with the path appended, over HTTPS. Returns
     * null when the request has no URLs, on a non-2xx status, or on an I/O error. The stream keeps
     * the response open, so the caller has to close it.
     */
    public static InputStream downloadStream(ApiRequest request) {
        if (request.getUrls().size() == 0) {
            return null;
        }
        try {
            OkHttpClient client = createDownloadClient();
            String url = request.getUrls().get(0);
            String path = request.getPath();
            if (path == null) {
                path = "";
            }
            url = UrlUtils.toHttps(url) + path;
            LogUtils.logMessage("request: " + url);
            Request httpRequest = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Response response = client.newCall(httpRequest).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("status code: " + response.code());
            }
            return response.body().byteStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the required integer status (a missing one throws JSONException) and the optional msg.
     * It attaches data only when data is a JSON object: an absent, null or non-object value leaves
     * getData null. The model comes from the path; for example "/api/acquire.json" builds a
     * ConnectionConfig, and any unlisted path also leaves data null. The path must be non-null
     * because it is compared with equals.
     */
    static ApiResponse parseResponse(ApiRequest request, String json) throws JSONException {
        LogUtils.logMessage("response: \n" + json);
        ApiResponse apiResponse = new ApiResponse();
        JSONObject jsonObject = new JSONObject(json);
        apiResponse.setStatus(jsonObject.getInt("status"));
        if (jsonObject.has("msg")) {
            apiResponse.setMessage(jsonObject.getString("msg"));
        }
        if (!jsonObject.has("data") || jsonObject.optJSONObject("data") == null) {
            return apiResponse;
        }
        String path = request.getPath();
        ApiModel model = null;
        if (path.equals("/api/register.json")) {
            // config
            model = new LiteAppConfig(jsonObject.getJSONObject("data"));
        } else if (path.equals("/api/reset.json") ||
                path.equals("/api/setShareDone.json") ||
                path.equals("/api/connectionLog.json") ||
                path.equals("/api/smsLoginRegister.json") ||
                path.equals("/api/googleSignIn.json") ||
                path.equals("/api/payment/applyGooglePayment.json") ||
                path.equals("/api/payment/applyGoogleSubs.json") ||
                path.equals("/api/payment/applyRecoverPayment.json") ||
                path.equals("/api/speedStat.json")) {
            // user
            model = new User(jsonObject.getJSONObject("data"));
        } else if (path.equals("/api/location.json")) {
            model = new AppConfig(jsonObject.getJSONObject("data"));
        } else if (path.equals("/api/speedTestData.json")) {
            model = new SpeedTestResponse(jsonObject.getJSONObject("data"));
        } else if (path.equals("/api/acquire.json")) {
            model = new ConnectionConfig(jsonObject.getJSONObject("data"));
        } else if (path.equals("/api/ticket/listTicket.json") ||
                path.equals("/api/ticket/new.json") ||
                path.equals("/api/ticket/reply.json") ||
                path.equals("/api/ticket/ticketDetail.json")) {
            // ticket
            model = new TicketResponse(jsonObject.getJSONObject("data"));
        } else if (path.equals("/api/faq.json") ||
                path.equals("/api/privacy.json")) {
            // content
            model = new ContentItem(jsonObject.getJSONObject("data"));
        } else if (path.equals("/api/ticket/setViewed.json")) {
            // user
            model = new User(jsonObject.getJSONObject("data"));
        }
        if (model != null) {
            apiResponse.setData(model);
        }
        return apiResponse;
    }

    /**
     * Walks a snapshot of the URLs, so replaceUrls or addUrl cannot disturb the loop, and returns
     * the decrypted body from the first 2xx reply. Any failure, including a non-2xx status,
     * records the URL through addFailedUrl and moves on to the next URL. Null means every URL
     * failed or the list was empty.
     */
    private static String sendRequest(ApiRequest request) {
        final OkHttpClient httpClient = getHttpClient();
        CopyOnWriteArrayList<String> urls = new CopyOnWriteArrayList<>(request.getUrls());
        for (String url : urls) {
            try {
                // Serialized again for each attempt, so each try carries a fresh random filler
                // pair.
                String requestBody = request.toJson();
                LogUtils.logMessage("request: " + request.getPath());
                requestBody = CryptoUtils.encryptDes(requestBody);
                LogUtils.logMessage("request data: " + requestBody);
                String requestUrl = UrlUtils.toHttps(url);
                LogUtils.logMessage("request url: " + requestUrl + request.getPath());
                RequestBody body = RequestBody.create(ApiClient.jsonMediaType, requestBody);
                // The URL is posted to as it is, without the path appended; the server sees the
                // path only as the "path" field inside the encrypted JSON.
                Request httpRequest = new Request.Builder()
                        .url(requestUrl)
                        .addHeader("Connection", "close")
                        .post(body)
                        .build();
                Response response = httpClient.newCall(httpRequest).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("status code: " + response.code());
                }
                String responseBody = response.body().string();
                responseBody = CryptoUtils.decryptDes(responseBody);
                return responseBody;
            } catch (Exception e) {
                request.addFailedUrl(url);
                LogUtils.logError(e);
            }
        }
        return null;
    }

    /**
     * Makes one pass over the request's own URLs; after a total failure it replaces them with the
     * backup list and makes exactly one more pass. Null comes back when the backup lookup or the
     * second pass fails.
     */
    static String sendWithFallback(ApiRequest request) {
        String responseBody = sendRequest(request);
        if (responseBody == null) {
            // 第一次请求失败，获取backup url
            String backups = fetchBackupServer();
            LogUtils.logMessage("backup data: " + backups);
            if (backups == null) {
                return null;
            }
            // The backup text holds one server per line; for example "a\nb" gives two URLs, tried
            // in that order.
            String[] urls = backups.split("\n");
            if (urls.length > 0) {
                request.replaceUrls(urls);
                responseBody = sendRequest(request);
            }
        }
        return responseBody;
    }

    public static <T extends ApiModel> void executeAsync(ApiRequest request, ResponseCallback<T> responseCallback) {
        executeAsyncDelayed(request, responseCallback, 0L);
    }

    /**
     * Starts a new thread for each call, with the delay in milliseconds. A null callback means the
     * reply is discarded.
     */
    public static <T extends ApiModel> void executeAsyncDelayed(ApiRequest request, ResponseCallback<T> responseCallback, long delay) {
        new Thread(new DelayedRequestTask(delay, request, responseCallback)).start();
    }

}
