package app.ion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Waiting.waitFor;

import android.app.Application;

import com.elvalio.api.fileApi.FormDataType;
import com.elvalio.api.fileApi.types.RequestType;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.callback.ApiCallback;
import billingserver.BillingServer;
import profileserver.ProfileServer;
import sipswitch.SipSwitch;

/** The app.ion client library against the billing and file server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IonClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SipSwitch sipSwitch;
    private BillingServer billing;
    private ProfileServer files;
    /**
     * AtomicReference makes a value set on the callback's thread visible to the polling test
     * thread; each wait ends once either slot is non-null.
     */
    private final AtomicReference<String> success = new AtomicReference<>();
    private final AtomicReference<String> error = new AtomicReference<>();
    private final ApiCallback outcome = new ApiCallback() {
        @Override
        public void onSuccess(String response) {
            success.set(response);
        }

        @Override
        public void onError(String message) {
            error.set(message);
        }
    };

    @Before
    public void startServers() throws Exception {
        // The switch is created first because the billing server is given it; the After method
        // closes billing before the switch it uses.
        sipSwitch = new SipSwitch(0);
        // The account holds credentials, a balance of 10.00 and a currency; later tests check only
        // whether it still exists.
        sipSwitch.addAccount("alice", "secret", "10.00", "USD");
        billing = new BillingServer(0, sipSwitch);
        files = new ProfileServer(0);
        files.addAccount("alice", "secret");
    }

    @After
    public void stopServers() {
        billing.close();
        files.close();
        sipSwitch.close();
    }

    private static ApiConfig config(String url, String user, String password) {
        ApiConfig.Builder builder = ApiConfig.builder();
        builder.setUrl(url);
        builder.setUserName(user);
        builder.setPassword(password);
        return builder.build();
    }

    /**
     * Waits as testsupport.Waiting does, posting a no-op to Ion's AsyncServer on each turn. About
     * once in twenty suite runs a request stayed queued in that server, unsent, until a later post
     * woke it: its connect was refused only after the test had stopped the stand-in.
     */
    private void waitForIon(BooleanSupplier condition) throws InterruptedException {
        AsyncServer server = Ion.getDefault(app).getServer();
        waitFor(() -> {
            // Each poll posts an empty task, so the AsyncServer loop turns again and sends
            // anything still queued before the condition is read.
            server.post(() -> { });
            return condition.getAsBoolean();
        });
    }

    private void deletePin(String user, String password) throws Exception {
        ApiClient.init(app);
        // configure follows init; the billing URL and the credentials given decide which case the
        // server answers.
        ApiClient.configure(config(billing.url(), user, password));
        ApiClient.getInstance().deletePinPermanently(outcome);
        waitForIon(() -> success.get() != null || error.get() != null);
    }

    @Test
    public void deletingThePinTakesANonceAndDeletesTheAccount() throws Exception {
        deletePin("alice", "secret");
        // Status 0 in the JSON reply marks success, and the switch must no longer hold the
        // account.
        assertEquals(0, new JSONObject(success.get()).getInt("status"));
        assertNull(sipSwitch.account("alice"));
    }

    /** A wrong password draws a new nonce each time; the client stops at its cap and says so. */
    @Test
    public void aRefusedPasswordIsRetriedUpToTheCapThenReported() throws Exception {
        deletePin("alice", "wrong");
        assertEquals("Nonce cannot be parsed for some reason", error.get());
        // The account must survive, since no attempt got past the server's check.
        assertNotNull(sipSwitch.account("alice"));
    }

    /** An unknown account gets an empty nonce, which ends the call instead of fetching again. */
    @Test
    public void anEmptyNonceEndsTheCall() throws Exception {
        // The switch holds no account of this name.
        deletePin("mallory", "secret");
        assertEquals("Nonce cannot be parsed for some reason", error.get());
    }

    @Test
    public void aFileGoesUpThroughTheQueuesAndComesBackWithProgress() throws Exception {
        // A fixed seed gives the same 20 000 bytes on every run, so a mismatch can be reproduced.
        byte[] bytes = new byte[20_000];
        new Random(7).nextBytes(bytes);
        File sent = new File(app.getCacheDir(), "report.pdf");
        Files.write(sent.toPath(), bytes);
        // One shut down starts again.
        FileApi.init(app);
        FileApi.shutdown();
        FileApi.init(app);
        FileApi.configure(config(files.url(), "alice", "secret"));
        // The request type is appended here: once as upload, once as download with the stored name
        // in a filename parameter.
        String endpoint = files.url() + "app/UploadDownloadFile.do?requestType=";

        FileApi.enqueue(new FileRequest(endpoint + "upload", Map.of("newFile", sent), RequestType.UPLOAD, outcome));
        waitForIon(() -> success.get() != null || error.get() != null);
        // The server prefixes the stored name, so only the _report.pdf suffix is checked.
        String name = new JSONObject(success.get()).getString("file");
        assertTrue(name.endsWith("_report.pdf"));

        // The slot and the log are cleared, so the next wait sees only the download's outcome and
        // its own progress lines.
        success.set(null);
        ShadowLog.clear();
        File received = new File(app.getCacheDir(), "received.pdf");
        FileApi.enqueue(new FileRequest(endpoint + "download&filename=" + name, Map.of("file", received), RequestType.DOWNLOAD, outcome));
        waitForIon(() -> success.get() != null || error.get() != null);
        // A successful download reports the local path; the file must match the sent bytes, and a
        // FileApi log line of 100 shows progress reached 100.
        assertEquals(received.getPath(), success.get());
        assertArrayEquals(bytes, Files.readAllBytes(received.toPath()));
        assertTrue(ShadowLog.getLogsForTag("FileApi").stream().anyMatch(log -> log.msg.equals("100")));
        FileApi.shutdown();
    }

    /** A query request's key=value reply comes back as JSON; repeated keys become an array. */
    @Test
    public void aQueryRequestsKeyValueReplyComesBackAsJson() throws Exception {
        ApiClient.init(app);
        AtomicReference<String> reply = new AtomicReference<>();
        // The reply comes through RequestCallback into its own slot, and an exception is stored as
        // its string, so the wait ends on either outcome.
        NetworkHelper.sendStringRequest(files.url() + "app/UploadDownloadFile.do", Map.of("requesttype", "getNonce"), null, true,
                FormDataType.URL_PARAM, new RequestCallback() {
                    @Override
                    void onError(Exception exception) {
                        reply.set(exception.toString());
                    }

                    @Override
                    void onResponse(String response) {
                        reply.set(response);
                    }
                });
        waitForIon(() -> reply.get() != null);
        JSONObject json = new JSONObject(reply.get());
        assertEquals("0", json.getString("status"));
        // Status 0 and a 32-character nonce show that the server's key=value reply was turned into
        // JSON.
        assertEquals(32, json.getString("nonce").length());

        // In this sample, <br>, <br/> and the comma all separate pairs, and the three file values
        // keep their order; odd=x=y, which has two equals signs, must be left out.
        JSONObject repeated = new JSONObject(NetworkHelper.toJsonFromKeyValues("file=a<br>file=b<br/>file=c,odd=x=y,status=0\n"));
        assertEquals(3, repeated.getJSONArray("file").length());
        assertEquals("c", repeated.getJSONArray("file").getString(2));
        assertTrue(!repeated.has("odd"));
    }
}
