/*
 * Fetches update files and an update list summary from an HTTP or HTTPS server through one Apache
 * HttpClient built in the constructor. Every request is a POST to the normalised base URL plus a
 * name, carrying a header with the point number. download resumes a local file with a Range
 * request when its modification time equals the item's, appends or overwrites by status code, and
 * reports progress per chunk. getListInfo parses three numbers from list.crc, and close releases
 * the client.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import ru.torteza.update.updater.exceptions.CreateStoreException;
import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

public class HttpUpdateStore implements UpdateStore {
    /**
     * Base URL, always ending in a single slash; file names and list.crc are appended to it
     * directly.
     */
    private String url;
    /**
     * Point number sent in every request header; the constructor accepts zero and rejects
     * negatives.
     */
    private int point;
    private CloseableHttpClient client;
    private Random rnd = new Random();
    
    private Logger log;

    public HttpUpdateStore(String url, int point) throws CreateStoreException {
        this(url, null, null, point, null);
    }

    public HttpUpdateStore(String url, String login, String password, int point, Integer timeout) throws CreateStoreException {
        if (url == null)
            throw new CreateStoreException("Url not specify");
        if (point < 0)
            throw new CreateStoreException("Point must be positive");

        this.url = (url + "/").replaceAll("([^:])//", "$1/");
        this.point = point;

        try {
            URL u = new URL(url);

            // Both the connect and socket timeouts come from timeout in milliseconds, 120000 when
            // it is null.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(timeout == null ? 120000 : timeout)
                    .setSocketTimeout(timeout == null ? 120000 : timeout)
                    .build();

            // Plain sockets serve http and SocketFactory supplies the https factory; no other
            // scheme has a registered factory.
            Registry<ConnectionSocketFactory> registry =
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.INSTANCE)
                            .register("https", SocketFactory.getFactory())
                            .build();


            // A basic manager holds a single connection, so each response must be consumed or
            // closed before the next request can lease it.
            BasicHttpClientConnectionManager basicHttpClientConnectionManager =
                    new BasicHttpClientConnectionManager(registry);

            // Up to five retries on I/O failure, none for requests already sent, and redirects are
            // followed for POST as well as GET.
            HttpClientBuilder clientBuilder = HttpClientBuilder.create()
                    .setDefaultRequestConfig(requestConfig)
                    .setConnectionManager(basicHttpClientConnectionManager)
                    .setUserAgent("Soft-logic updater/2.3.1")
                    .setRetryHandler(new DefaultHttpRequestRetryHandler(5, false))
                    .setRedirectStrategy(LaxRedirectStrategy.INSTANCE);

            // Credentials are bound to host and port, so a URL without a port uses the scheme
            // default, for example 443 for https.
            int port = u.getPort();
            if (port < 0)
                port = u.getDefaultPort();

            if (login != null && password != null) {
                BasicCredentialsProvider basicCredentialsProvider = new BasicCredentialsProvider();
                basicCredentialsProvider.setCredentials(
                    new AuthScope(u.getHost(), port),
                    new UsernamePasswordCredentials(login, password)
                );

                clientBuilder.setDefaultCredentialsProvider(basicCredentialsProvider);
            }

            client = clientBuilder.build();
        } catch (Exception ex) {
            // Malformed URLs and any failure while building the client surface as
            // CreateStoreException.
            throw new CreateStoreException(ex);
        }
        
        log = Logger.getLogger("update");
    }
    
    @Override
    public void download(UpdateItem item, File dest, ProgressListener listener, String addInfo) throws IOException, RemoteFileNotFoundException, InvalidStoreException {
        if (dest == null)
            throw new NullPointerException();

        // Offset to resume from: the local length when the file's modification time matches the
        // item's, otherwise zero.
        long rangeBegin = 0;
        if (dest.exists()) {
            if (dest.canWrite()) {
                if (dest.lastModified() == item.getMtime()) {
                    rangeBegin = dest.length();
                } else {
                    // A stale file is deleted; the later non-append output stream recreates it.
                    boolean deleted = dest.delete();
                    log.info("Found old file. Try to remove it. Success: " + deleted);
                }
            } else {
                throw new IOException("Can't write dest file: " + dest.getAbsolutePath());
            }
        } else {
            // A missing file is created up front, so an unwritable destination fails with
            // InvalidStoreException before any request is sent.
            try {
                if (!dest.createNewFile()) {
                    throw new IOException("Can't create new file: " + dest.getAbsolutePath());
                }
            } catch (Exception ex) {
                throw new InvalidStoreException("Can't create new file: " + dest.getAbsolutePath(), ex);
            }
        }

        if (rangeBegin > 0) {
            log.info("range begin=" + rangeBegin);
        }

        // Spaces in the name become %20, and a random rnd value below 10000000 gives each request
        // a distinct URL.
        HttpPost post = new HttpPost(url + item.getFilename().replace(" ", "%20") + "?rnd=" + rnd.nextInt(10000000));
        post.addHeader(new BasicHeader("X-PayLogic-Update", "Pay-logic " + point));
        
        if (addInfo != null && !addInfo.isEmpty())
            post.addHeader(new BasicHeader("X-PayLogic-Progress", addInfo));
        // With 4000 bytes already on disk this asks for bytes=4000-, the rest of the file.
        if (rangeBegin > 0) {
            post.addHeader(new BasicHeader("Range", "bytes=" + rangeBegin + "-"));
        }

        // Only names ending in .xml, .js, .sh or .properties may arrive in a content encoding; all
        // others request identity.
        if (!dest.getName().matches(".*\\.xml$|.*\\.js$|.*\\.sh$|.*\\.properties$")) {
            post.addHeader(new BasicHeader("Accept-Encoding", "identity"));
        }

        CloseableHttpResponse closeableHttpResponse = client.execute(post);

        log.debug("Response headers: " + Arrays.toString(closeableHttpResponse.getAllHeaders()));

        // A response in a non-identity encoding cannot be resumed by byte offset, so a short
        // transfer of it is discarded below.
        boolean canPartialContent = true;
        Header contentEncoding = closeableHttpResponse.getFirstHeader("Content-encoding");
        if (contentEncoding != null && !"identity".equals(contentEncoding.getValue())) {
            canPartialContent = false;
        }

        int total = 0;

        try {
            int resultCode = closeableHttpResponse.getStatusLine().getStatusCode();

            log.debug("Response status code: " + resultCode);
            // Each error branch consumes the body first so the single managed connection is freed
            // for the next request.
            if (resultCode == 404) {
                EntityUtils.consume(closeableHttpResponse.getEntity());
                throw new RemoteFileNotFoundException(item.getFilename());
            } else if (resultCode == 416) {
                EntityUtils.consume(closeableHttpResponse.getEntity());
                log.error("Get code: " + resultCode + ", delete file: " + dest.delete());
                throw new IOException("Error " + closeableHttpResponse.getStatusLine().getStatusCode() + ", " + closeableHttpResponse.getStatusLine().getReasonPhrase());
            } else if (resultCode == 200 || (resultCode == 206 && rangeBegin > 0)) {
                if (resultCode == 200)
                    rangeBegin = 0;
            } else {
                EntityUtils.consume(closeableHttpResponse.getEntity());
                throw new IOException("Error " + closeableHttpResponse.getStatusLine().getStatusCode() + ", " + closeableHttpResponse.getStatusLine().getReasonPhrase());
            }

            HttpEntity entity = closeableHttpResponse.getEntity();
            if (entity != null) {
                InputStream is = entity.getContent();
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(dest, rangeBegin > 0);
                    byte[] buf = new byte[10000];

                    int len = 0;
                    while ((len = is.read(buf)) >= 0) {
                        fos.write(buf, 0, len);
                        // total counts only bytes of this response, so progress after resuming at
                        // 4000 starts again from zero rather than from 4000.
                        total += len;

                        if (listener != null)
                            listener.onProgress(item.getFilename(), item.getSize(), total);
                    }
                }
                finally {
                    if (fos != null) {
                        try { fos.close(); } catch (IOException e) {}
                    }
                    if (is != null) {
                        try { is.close(); } catch (IOException e) {}
                    }
                }
            }

        } finally {
            // For example an item of 1000 bytes in a compressed response that stops after 600
            // leaves a file that cannot be resumed, so it is deleted even when the copy threw.
            if (!canPartialContent && item.getSize() > total) {
                boolean deleted = dest.delete();
                log.error("Partial content for compressed files is not supported, delete file: " + deleted);
            }
        }

        // Raised after the finally block so that an exception from the transfer itself is not
        // replaced by this one.
        if (!canPartialContent && item.getSize() > total) {  
            throw new IOException("Partial content for compressed files is not supported");
        }
    }
    
    @Override
    public ListInfo getListInfo() throws IOException, RemoteFileNotFoundException {
        HttpPost post = new HttpPost(this.url + "list.crc");
        post.addHeader(new BasicHeader("X-PayLogic-Update", "Pay-logic " + point));

        CloseableHttpResponse closeableHttpResponse = client.execute(post);

        if (closeableHttpResponse.getStatusLine().getStatusCode() == 404) {
            EntityUtils.consume(closeableHttpResponse.getEntity());
            throw new RemoteFileNotFoundException(closeableHttpResponse.getStatusLine().toString());
        } else if (closeableHttpResponse.getStatusLine().getStatusCode() != 200) {
            EntityUtils.consume(closeableHttpResponse.getEntity());
            throw new IOException("Http error " + closeableHttpResponse.getStatusLine().getStatusCode());
        }
        
        String remoteData = EntityUtils.toString(closeableHttpResponse.getEntity());
        // The body must be exactly three space-separated decimal numbers, for example 1700 42
        // 123456 gives ListInfo(1700, 42, 123456); a value too large for its type throws
        // NumberFormatException.
        if (remoteData == null || remoteData.isEmpty() || !remoteData.matches("^(\\d+) (\\d+) (\\d+)$")) {
            throw new IOException("Data not correct");
        }
        
        String[] dt = remoteData.split(" ");
        return new ListInfo(Long.parseLong(dt[0]), Integer.parseInt(dt[1]), Long.parseLong(dt[2]));
    }
    
    @Override
    public String getUrl() {
        return this.url;
    }
    
    @Override
    public void close() throws IOException {
        // Closes the client together with its connection manager.
        client.close();
    }
}
