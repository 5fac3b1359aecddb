// Replacement for the OkHttp3 connection of FileDownloader, which no registry serves: FileDownloader's
// FileDownloadConnection carried out over OkHttp, one request and its response for each connection.
package cn.dreamtobe.filedownloader;

import com.liulishuo.filedownloader.connection.FileDownloadConnection;
import com.liulishuo.filedownloader.util.FileDownloadHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttp3Connection implements FileDownloadConnection {
    private final OkHttpClient client;
    private final Request.Builder requestBuilder;
    private Request request;
    private Response response;

    public OkHttp3Connection(String url, OkHttpClient client) {
        this.client = client;
        this.requestBuilder = new Request.Builder().url(url);
    }

    @Override
    public void addHeader(String name, String value) {
        requestBuilder.addHeader(name, value);
    }

    @Override
    public boolean dispatchAddResumeOffset(String etag, long offset) {
        // FileDownloader adds the Range header itself.
        return false;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return response.body().byteStream();
    }

    @Override
    public Map<String, List<String>> getRequestHeaderFields() {
        if (request == null) {
            request = requestBuilder.build();
        }
        return request.headers().toMultimap();
    }

    @Override
    public Map<String, List<String>> getResponseHeaderFields() {
        return response == null ? null : response.headers().toMultimap();
    }

    @Override
    public String getResponseHeaderField(String name) {
        return response == null ? null : response.header(name);
    }

    @Override
    public boolean setRequestMethod(String method) {
        requestBuilder.method(method, null);
        return true;
    }

    @Override
    public void execute() throws IOException {
        if (request == null) {
            request = requestBuilder.build();
        }
        response = client.newCall(request).execute();
    }

    @Override
    public int getResponseCode() throws IOException {
        return response.code();
    }

    @Override
    public void ending() {
        if (response != null) {
            response.close();
        }
    }

    /** Builds the client from the builder once, at the first connection, and shares it. */
    public static class Creator implements FileDownloadHelper.ConnectionCreator {
        private final OkHttpClient.Builder builder;
        private OkHttpClient client;

        public Creator(OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        @Override
        public synchronized FileDownloadConnection create(String url) {
            if (client == null) {
                client = builder.build();
            }
            return new OkHttp3Connection(url, client);
        }
    }
}
