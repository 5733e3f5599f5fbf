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

import java.io.File;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private HttpServer server;
    private String base;
    private MainActivity activity;

    private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/redirect")) {
                exchange.getResponseHeaders().add("Location", "/echo");
                reply(exchange, 302, "");
                return;
            }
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
        JSONObject get = send("{url:'" + base + "/a',headers:[{name:'X-Custom',value:'c1'}],proxy:{type:'none'}}").getJSONObject("message");
        assertEquals(200, get.getInt("status"));
        assertEquals("OK", get.getString("statusText"));
        assertEquals("GET /a depth=null custom=c1 cookie=null body=", get.getString("responseText"));
        assertEquals("sid=s1; Path=/", get.getJSONObject("headers").getString("Set-cookie"));
        assertEquals("POST /a depth=null custom=null cookie=sid=s1 body=data",
                send("{url:'" + base + "/a',method:'post',body:'data'}").getJSONObject("message").getString("responseText"));
        File bodyFile = new File(activity.getFilesDir(), "body.txt");
        IOUtils.writeAsString("from file", bodyFile);
        assertTrue(send("{url:'" + base + "/a',method:'PUT',bodyFilePath:'" + bodyFile + "'}").getJSONObject("message")
                .getString("responseText").endsWith("body=from file"));
        assertTrue(send("{url:'" + base + "/a',method:'DELETE',body:'gone'}").getJSONObject("message").getString("responseText").startsWith("DELETE"));
        assertTrue(send("{url:'" + base + "/a',method:'PROPFIND'}").getJSONObject("message").getString("responseText").contains("depth=1"));
        assertEquals("A request must have a url.", send("{method:'GET'}").getJSONObject("message").getString("message"));

        Bridge.exec(activity, "HttpRequest", "clearURLCache", new JSONObject().put("url", base + "/a"));
        assertFalse(CookieManager.getInstance().getCookie(base + "/a").contains("s1"));
    }

    @Test
    public void redirectsAreFollowedUnlessTurnedOffAndResponsesSaveToTemp() throws Exception {
        JSONObject followed = send("{url:'" + base + "/redirect',proxy:{type:'none'}}").getJSONObject("message");
        assertEquals(base + "/echo", followed.getString("requestURL"));
        assertEquals(200, followed.getInt("status"));
        JSONObject kept = send("{url:'" + base + "/redirect',autoRedirect:false}").getJSONObject("message");
        assertEquals(302, kept.getInt("status"));
        assertEquals(base + "/redirect", kept.getString("requestURL"));

        String path = send("{url:'" + base + "/files/my%20report.txt',saveResponseToFile:true}").getJSONObject("message").getString("responseFilePath");
        assertEquals(new File(activity.getFilesDir(), "temp/my report.txt").getAbsolutePath(), path);
        assertTrue(IOUtils.readAsString(new File(path)).startsWith("GET /files/my report.txt"));
        assertEquals("Invalid response file name in url.",
                send("{url:'" + base + "/files/..%2F..%2Fx',saveResponseToFile:true}").getJSONObject("message").getString("message"));
    }
}
