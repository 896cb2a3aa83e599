/*
 * Checks how the list screen takes odd cameras.php answers by pointing the webcams.api setting at
 * an HttpServer started before each test. The server logs every request URI in calls. It answers
 * cameras.php with the next queued string, stats.php with an empty 200, and anything else with
 * 404. Tests queue answers, launch the app and poll the logged calls and views, then count the
 * cameras.php requests.
 */
package app.util;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cyvarix.webcams.AppTest;
import com.cyvarix.webcams.Host;
import com.cyvarix.webcams.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;

/** How the list screen takes odd answers of the API: a small API in the test answers cameras.php as told. */
public class CatalogAnswersTest extends AppTest {

    private HttpServer api;
    /**
     * The server thread adds to this list while the test thread reads it, so camerasCalls also
     * holds its lock while streaming.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each cameras.php request takes one entry in order. Once the queue is empty, poll gives null
     * and the request gets a 404.
     */
    private final Queue<String> camerasAnswers = new ConcurrentLinkedQueue<>();

    @Before
    public void startApi() throws Exception {
        // Port 0 picks a free port, and that port is then written into webcams.api.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> {
            String call = exchange.getRequestURI().toString();
            calls.add(call);
            String body = call.startsWith("/cameras/cameras.php?") ? camerasAnswers.poll() : call.startsWith("/stats.php?") ? "" : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so an empty answer and a 404 both
            // go out with no content.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        api.start();
        System.setProperty("webcams.api", "http://127.0.0.1:" + api.getAddress().getPort());
    }

    @After
    public void stopApi() {
        api.stop(0);
    }

    @Test
    public void anAnswerThatIsNotJsonReportsErrorJsonAndLeavesTheListEmpty() throws Exception {
        camerasAnswers.add(encrypt("<html>Service busy</html>"));
        Activity cams = Host.launch().get();
        // The answer decrypts to HTML, not JSON. The test expects an error_json event, the
        // no-internet panel, an empty pager and no second cameras.php call.
        Host.waitFor(() -> calls.stream().anyMatch(c -> c.startsWith("/stats.php?event=error_json&")));
        Host.waitFor(() -> cams.findViewById(R.id.noInternetLinearLayout).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewPager) cams.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(1, camerasCalls().size());
    }

    @Test
    public void anEmptyFirstAnswerIsAskedAgainAtTheFallbackAddress() throws Exception {
        camerasAnswers.add("");
        camerasAnswers.add(encrypt("{\"total\":1,\"items\":[{\"id\":7,\"likes\":64,\"country\":\"Norway\",\"city\":\"Stavanger\","
                + "\"thumbnail\":\"http://127.0.0.1:1/t.jpg\",\"last_snapshot\":\"http://127.0.0.1:1/s.jpg\"}]}"));
        Activity cams = Host.launch().get();
        ViewPager pager = cams.findViewById(R.id.viewPager);
        // Waits until the pager's layout is done as well as the title, so the texts read next
        // belong to the drawn cell.
        Host.waitFor(() -> "# 1/1".equals(cams.getTitle().toString()) && !pager.isLayoutRequested());
        assertEquals(Arrays.asList("Norway, Stavanger", "64"), Host.texts(pager));
        List<String> camerasCalls = camerasCalls();
        assertEquals(2, camerasCalls.size());
        // Equal URIs show that the retry repeats the same query. Here both requests reach this one
        // local server.
        assertEquals(camerasCalls.get(0), camerasCalls.get(1));
    }

    private List<String> camerasCalls() {
        synchronized (calls) {
            return calls.stream().filter(c -> c.startsWith("/cameras/cameras.php?")).collect(Collectors.toList());
        }
    }

    /**
     * Mirrors how answers are read: AES/CBC/PKCS5Padding over HttpUtil's KEY and IV, then Base64,
     * so the app decrypts what a test queues.
     */
    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HttpUtil.KEY, "AES"), new IvParameterSpec(HttpUtil.IV));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
