/*
 * Runs the HttpRequest plugin end to end against JDK HttpServer instances on loopback. Each
 * request goes through the Cordova bridge, and the test checks the response object the page would
 * get. Before each test, start() launches MainActivity and installs a catch-all echo handler that
 * reports the method, path, Depth, X-Custom, Cookie and body and always sets a cookie; it also
 * installs a 302 at /redirect. Auth, proxy and https servers are added inside the tests that need
 * them. A proxy given in one send stays in effect for later requests, including the web view's,
 * which is why tests switch back to type none.
 */
package harmon.ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import harmon.ie.cordova.HarmonieWebViewClient;
import harmon.ie.core.IOUtils;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class HttpTest {

    private HttpServer server;
    private String base;
    private MainActivity activity;

    /**
     * HttpServer takes -1 as "no body" (0 would mean chunked), so an empty body is announced as -1
     * and the write of zero bytes is harmless.
     */
    private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The Location is relative, and the followed request lands on the catch-all handler as
            // path /echo.
            if (path.equals("/redirect")) {
                exchange.getResponseHeaders().add("Location", "/echo");
                reply(exchange, 302, "");
                return;
            }
            // Every echo response sets sid=s1. The client keeps the cookie, so the next request
            // carries "sid=s1" back.
            exchange.getResponseHeaders().add("Set-Cookie", "sid=s1; Path=/");
            reply(exchange, 200, exchange.getRequestMethod() + " " + path + " depth=" + exchange.getRequestHeaders().getFirst("Depth")
                    + " custom=" + exchange.getRequestHeaders().getFirst("X-Custom") + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
                    + " body=" + IOUtils.readAsString(exchange.getRequestBody()));
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Bridge.launch();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private JSONObject send(String requestArgs) throws Exception {
        return Bridge.exec(activity, "HttpRequest", "send", new JSONObject().put("requestArgs", new JSONObject(requestArgs)));
    }

    @Test
    public void requestsSendMethodsHeadersBodiesAndCookies() throws Exception {
        // proxy type none makes the request go straight to the echo server, and the X-Custom
        // header is passed through as given.
        JSONObject get = send("{url:'" + base + "/a',headers:[{name:'X-Custom',value:'c1'}],proxy:{type:'none'}}").getJSONObject("message");
        assertEquals(200, get.getInt("status"));
        assertEquals("OK", get.getString("statusText"));
        assertEquals("GET /a depth=null custom=c1 cookie=null body=", get.getString("responseText"));
        // The header key is "Set-cookie" because the JDK server writes header names with only the
        // first letter capitalised.
        assertEquals("sid=s1; Path=/", get.getJSONObject("headers").getString("Set-cookie"));
        // The lowercase method 'post' is accepted. Only name=value of the earlier cookie is sent
        // back, without its Path attribute.
        assertEquals("POST /a depth=null custom=null cookie=sid=s1 body=data",
                send("{url:'" + base + "/a',method:'post',body:'data'}").getJSONObject("message").getString("responseText"));
        File bodyFile = new File(activity.getFilesDir(), "body.txt");
        IOUtils.writeAsString("from file", bodyFile);
        // bodyFilePath sends the file's contents as the body.
        assertTrue(send("{url:'" + base + "/a',method:'PUT',bodyFilePath:'" + bodyFile + "'}").getJSONObject("message")
                .getString("responseText").endsWith("body=from file"));
        assertTrue(send("{url:'" + base + "/a',method:'DELETE',body:'gone'}").getJSONObject("message").getString("responseText").startsWith("DELETE"));
        // PROPFIND gets a Depth of 1 without the request asking for one.
        assertTrue(send("{url:'" + base + "/a',method:'PROPFIND'}").getJSONObject("message").getString("responseText").contains("depth=1"));
        // A request without a url fails with an error whose own "message" field holds the text.
        assertEquals("A request must have a url.", send("{method:'GET'}").getJSONObject("message").getString("message"));

        Bridge.exec(activity, "HttpRequest", "clearURLCache", new JSONObject().put("url", base + "/a"));
        // clearURLCache drops the cookies stored for that URL.
        assertFalse(CookieManager.getInstance().getCookie(base + "/a").contains("s1"));
    }

    @Test
    public void redirectsAreFollowedUnlessTurnedOffAndResponsesSaveToTemp() throws Exception {
        // With redirects followed, requestURL reports the final URL, here base + "/echo".
        JSONObject followed = send("{url:'" + base + "/redirect',proxy:{type:'none'}}").getJSONObject("message");
        assertEquals(base + "/echo", followed.getString("requestURL"));
        assertEquals(200, followed.getInt("status"));
        // autoRedirect false returns the 302 itself, and requestURL stays at the URL that was
        // asked for.
        JSONObject kept = send("{url:'" + base + "/redirect',autoRedirect:false}").getJSONObject("message");
        assertEquals(302, kept.getInt("status"));
        assertEquals(base + "/redirect", kept.getString("requestURL"));

        // The file is named after the URL's last segment, percent-decoded, under files/temp:
        // "my%20report.txt" becomes "my report.txt".
        String path = send("{url:'" + base + "/files/my%20report.txt',saveResponseToFile:true}").getJSONObject("message").getString("responseFilePath");
        assertEquals(new File(activity.getFilesDir(), "temp/my report.txt").getAbsolutePath(), path);
        assertTrue(IOUtils.readAsString(new File(path)).startsWith("GET /files/my report.txt"));
        // "..%2F..%2Fx" decodes to "../../x", which would climb out of temp, so the request is
        // refused with this message.
        assertEquals("Invalid response file name in url.",
                send("{url:'" + base + "/files/..%2F..%2Fx',saveResponseToFile:true}").getJSONObject("message").getString("message"));
    }

    private static String basic(String credentials) {
        // Basic credentials are Base64 of "user:password" on one line; the helper lets handlers
        // compare the whole header.
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    /** A server that wants Basic credentials at /basic and an NTLM handshake at /ntlm. */
    private void addAuthContexts() {
        server.createContext("/basic", exchange -> {
            // The server expects the user name with its domain prefix, so Basic sends the name
            // exactly as given.
            boolean ok = basic("DOM\\bob:pw").equals(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"r\"");
            // The charset in Content-Type is what the web view's response reports as its encoding
            // further on.
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
            reply(exchange, ok ? 200 : 401, ok ? "basic ok" : "");
        });
        server.createContext("/ntlm", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Without an Authorization header, nine zero bytes stand in, so byte 8, the message
            // type, is 0. The client then gets a bare "NTLM" and starts the handshake.
            // substring(5) drops "NTLM ".
            byte[] message = auth == null ? new byte[9] : Base64.decode(auth.substring(5), 0);
            if (message[8] == 3) {
                // In the type 3 message, the field with its length at byte 36 and its 16-bit
                // little-endian offset at bytes 40–41 is read as UTF-16LE. For a three-letter name
                // this is 6 bytes.
                int length = message[36], offset = (message[40] & 0xff) | (message[41] & 0xff) << 8;
                reply(exchange, 200, "ntlm user " + new String(message, offset, length, "UTF-16LE"));
                return;
            }
            // A fixed 48-byte type 2 message: the NTLMSSP signature, type byte 2 at offset 8, and
            // a few fixed header fields.
            byte[] challenge = new byte[48];
            System.arraycopy("NTLMSSP\0".getBytes(), 0, challenge, 0, 8);
            challenge[8] = 2;
            challenge[16] = challenge[44] = 48;
            challenge[20] = 1;
            challenge[21] = challenge[24] = 2;
            // The challenge is sent only in answer to a type 1 message; any other request gets a
            // bare "NTLM".
            exchange.getResponseHeaders().add("WWW-Authenticate", message[8] == 1 ? "NTLM " + Base64.encodeToString(challenge, Base64.NO_WRAP) : "NTLM");
            reply(exchange, 401, "");
        });
    }

    @Test
    public void credentialsAnswerBasicAndNtlmChallenges() throws Exception {
        addAuthContexts();
        // Without credentials, the 401 comes back as the response status, not as a plugin error.
        assertEquals(401, send("{url:'" + base + "/basic',proxy:{type:'none'}}").getJSONObject("message").getInt("status"));
        // The Java literal 'DOM\\\\bob' becomes DOM\\bob in the JSON text and DOM\bob as the
        // value, which matches what the /basic handler checks.
        assertEquals("basic ok", send("{url:'" + base + "/basic',user:'DOM\\\\bob',password:'pw'}").getJSONObject("message").getString("responseText"));
        // For NTLM, the domain is split off the user name, so the server reads only the name after
        // the backslash.
        assertEquals("ntlm user bob", send("{url:'" + base + "/ntlm',user:'DOM\\\\bob',password:'pw'}").getJSONObject("message").getString("responseText"));
    }

    @Test
    public void proxyManualSystemAndNone() throws Exception {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // The proxy answers 407 unless Proxy-Authorization carries exactly pu:pp.
            boolean ok = basic("pu:pp").equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
            exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"p\"");
            // Requests sent through a proxy carry the absolute URL, so getRequestURI yields base +
            // "/a" and shows that the proxy was used.
            reply(exchange, ok ? 200 : 407, ok ? "proxied " + exchange.getRequestURI() : "");
        });
        proxy.start();
        String port = "" + proxy.getAddress().getPort();
        try {
            assertEquals("proxied " + base + "/a", send("{url:'" + base + "/a',proxy:{type:'manual',host:'127.0.0.1',port:'" + port
                    + "',username:'pu',password:'pp'}}").getJSONObject("message").getString("responseText"));
            // A wrong proxy password comes back as status 407 rather than a plugin error.
            assertEquals(407, send("{url:'" + base + "/a',proxy:{type:'manual',host:'127.0.0.1',port:'" + port
                    + "',username:'pu',password:'wrong'}}").getJSONObject("message").getInt("status"));
            // Type system reads the proxy from the http.proxyHost and http.proxyPort properties,
            // while the credentials still come from the request.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            assertEquals("proxied " + base + "/b", send("{url:'" + base + "/b',proxy:{type:'system',username:'pu',password:'pp'}}")
                    .getJSONObject("message").getString("responseText"));
            // Type none bypasses the proxy, so the echo handler answers directly.
            assertTrue(send("{url:'" + base + "/c',proxy:{type:'none'}}").getJSONObject("message").getString("responseText").startsWith("GET /c"));
        } finally {
            // Cleared in finally, so that a failed assertion cannot leave the system proxy set for
            // later tests.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop(0);
        }
    }

    @Test
    public void selfSignedHttpsIsReachedOnlyWithoutValidation() throws Exception {
        File keys = new File(activity.getCacheDir(), "keys.p12");
        // keytool writes a self-signed RSA key pair into a PKCS12 store. waitFor blocks until the
        // file exists, before it is loaded.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12",
                "-storepass", "secret", "-alias", "s", "-keyalg", "RSA", "-dname", "CN=self").start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and null randomness select the defaults; the server only needs its
        // key to present a certificate.
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", exchange -> reply(exchange, 200, "secure"));
        https.start();
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/s";
        try {
            // With validateSSL false, HttpClientFactory's factory accepts the self-signed
            // certificate and the bare IP host.
            assertEquals("secure", send("{url:'" + url + "',validateSSL:false,proxy:{type:'none'}}").getJSONObject("message").getString("responseText"));
            // With validation on, the handshake fails, and the call ends with plugin status 3
            // instead of a response.
            assertEquals(3, send("{url:'" + url + "',validateSSL:true}").getInt("status"));
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void webViewLoadsWithAddedCredentialsAndDialsTelLinks() throws Exception {
        addAuthContexts();
        // Sets the proxy to none before the web view fetches anything.
        send("{url:'" + base + "/a',proxy:{type:'none'}}");
        WebViewClient client = shadowOf(Bridge.webView(activity)).getWebViewClient();
        String url = "http://localhost:" + server.getAddress().getPort() + "/basic";
        // addCredential makes the web view client fetch matching URLs itself with these
        // credentials.
        HarmonieWebViewClient.addCredential(url, "DOM\\bob", "pw");
        // The intercepted response answers the /basic challenge with the stored credentials.
        WebResourceResponse response = client.shouldInterceptRequest(Bridge.webView(activity), url);
        assertEquals("basic ok", IOUtils.readAsString(response.getData()));
        // Content-Type is split into the MIME type and the charset that the WebResourceResponse
        // carries.
        assertEquals("text/plain", response.getMimeType());
        assertEquals("ISO-8859-1", response.getEncoding());

        // Through a proxy at the test server, so that any host name reaches it: only the credential's host and its subdomains get the credentials.
        send("{url:'" + base + "/a',proxy:{type:'manual',host:'127.0.0.1',port:'" + server.getAddress().getPort() + "'}}");
        HarmonieWebViewClient.addCredential("http://portal.example.co.uk/", "DOM\\bob", "pw");
        // A subdomain of the credential's host gets the credentials and the successful response.
        assertEquals("basic ok", IOUtils.readAsString(client.shouldInterceptRequest(Bridge.webView(activity), "http://a.portal.example.co.uk/basic").getData()));
        // A null result means the request is not intercepted and the web view loads it on its own.
        assertNull(client.shouldInterceptRequest(Bridge.webView(activity), "http://other.co.uk/basic"));
        // A host that only begins with the credential's host is not a subdomain of it, so it is
        // not intercepted either.
        assertNull(client.shouldInterceptRequest(Bridge.webView(activity), "http://portal.example.co.uk.other.com/basic"));
        send("{url:'" + base + "/a',proxy:{type:'none'}}");

        // Returning true keeps the web view from loading the tel: URL; a dial intent is started
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(Bridge.webView(activity), "tel:+1 555 0100"));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Spaces are removed from the number: "tel:+1 555 0100" becomes "tel:+15550100".
        assertEquals("tel:+15550100", dial.getDataString());
    }
}

