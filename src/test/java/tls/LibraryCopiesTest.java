/*
 * Robolectric unit tests that each feed small inputs built in place to one group of classes and
 * check the results. The groups are annotated field descriptors and a refusing encoder, content
 * bodies, HTTP entity framing with its config and token parser, async parsers driven by a test
 * emitter, TLS platforms choosing application protocols, stack trace trimmers and snapshots,
 * constraint widget helpers and session records, and image zoom gestures. Private helpers build
 * HTTP responses, run them through a serializer or deserializer, and make numbered stack frames.
 * No state is shared between tests.
 */
package tls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.solver.Cache;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;

import com.google.firebase.encoders.EncodingException;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.FilteredDataEmitter;
import com.koushikdutta.async.future.Future;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.entity.LaxContentLengthStrategy;
import org.apache.http.impl.entity.StrictContentLengthStrategy;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.SessionInputBufferImpl;
import org.apache.http.impl.io.SessionOutputBufferImpl;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import app.http.config.HttpConfig;
import app.http.entity.EntityDeserializer;
import app.http.entity.EntitySerializer;
import app.session.ApplicationInfo;
import app.session.CrashReportData;
import app.session.Priority;
import app.session.SessionData;
import app.session.SessionDetails;
import app.ui.gesture.DoubleTapZoomListener;
import app.ui.gesture.ImageZoomController;
import encoding.UnsupportedTypeEncoder;
import entity.FileBody;
import entity.StringBody;
import layout.widget.WidgetContainer;
import layout.widget.WidgetGroupHelper;
import net.norsarix.body.ByteBufferParser;
import net.norsarix.body.StringParser;
import okhttp3.Protocol;
import parser.token.ParserUtils;
import proto.encoding.FieldDescriptor;
import proto.encoding.ObjectEncoderContext;
import util.stacktrace.CompositeStackTraceTrimmer;
import util.stacktrace.HeadTailStackTraceTrimmer;
import util.stacktrace.ThrowableSnapshot;

/** The library copies on the served libraries they copy, on small inputs made here. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCopiesTest {

    @Deprecated
    private static void annotated() {
    }

    @Test
    public void fieldDescriptorsKeepTheirPropertiesAndAnUnsupportedTypeIsRefused() throws Exception {
        // The builder stores annotation instances, so reading one back by its type must return
        // this very object.
        Deprecated property = LibraryCopiesTest.class.getDeclaredMethod("annotated").getAnnotation(Deprecated.class);
        FieldDescriptor.Builder builder = FieldDescriptor.builder("sessionId");
        builder.addAnnotation(property);
        FieldDescriptor field = builder.build();
        assertSame(property, field.getAnnotation(Deprecated.class));
        assertEquals("sessionId", field.getName());
        // A descriptor built with no annotations equals one made by create with the same name.
        // Adding an annotation makes it unequal, so equality covers annotations as well as the
        // name.
        assertEquals(FieldDescriptor.create("sessionId"), FieldDescriptor.builder("sessionId").build());
        assertFalse(field.equals(FieldDescriptor.create("sessionId")));

        // Every method of this proxy returns the proxy itself, so the test needs no real context.
        ObjectEncoderContext context = (ObjectEncoderContext) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ObjectEncoderContext.class}, (proxy, method, args) -> proxy);
        // The int 42 is boxed, so the error message names java.lang.Integer.
        EncodingException refused = assertThrows(EncodingException.class, () -> new UnsupportedTypeEncoder().encode(42, context));
        assertEquals("Couldn't find encoder for type java.lang.Integer", refused.getMessage());
    }

    @Test
    public void contentBodiesWriteTheirContentTypeAndCharset() throws Exception {
        // With no type or charset given, the body reports text/plain and US-ASCII, and its length
        // is the 5 bytes of "hello".
        StringBody text = new StringBody("hello");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        text.writeTo(written);
        assertEquals("hello", written.toString("US-ASCII"));
        assertEquals("text/plain", text.getMimeType());
        assertEquals("US-ASCII", text.getCharset());
        assertEquals(5, text.getContentLength());

        // The four bytes written here come back unchanged from writeTo. The length is the file's
        // size, the filename is the file's own name, and the type defaults to
        // application/octet-stream.
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        FileBody body = new FileBody(file);
        ByteArrayOutputStream fileWritten = new ByteArrayOutputStream();
        body.writeTo(fileWritten);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, fileWritten.toByteArray());
        assertEquals("application/octet-stream", body.getMimeType());
        assertEquals(file.getName(), body.getFilename());
        assertEquals(4, body.getContentLength());
    }

    /**
     * A null header adds nothing, so the length strategies see no framing header at all.
     */
    private static BasicHttpResponse message(String header, String value) {
        BasicHttpResponse message = new BasicHttpResponse(org.apache.http.HttpVersion.HTTP_1_1, 200, "OK");
        if (header != null) {
            message.addHeader(header, value);
        }
        return message;
    }

    /**
     * The strict strategy picks the framing from the message's headers. The 1024-byte session
     * buffer must be flushed, or its bytes never reach out.
     */
    private static String serialize(BasicHttpResponse message, String body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SessionOutputBufferImpl buffer = new SessionOutputBufferImpl(new HttpTransportMetricsImpl(), 1024);
        buffer.bind(out);
        new EntitySerializer(new StrictContentLengthStrategy()).writeEntity(buffer, message, new ByteArrayEntity(body.getBytes()));
        buffer.flush();
        return out.toString("US-ASCII");
    }

    /**
     * Reads with the lax strategy from a buffer bound to the given ASCII wire bytes, using the
     * message's headers to decide where the body ends.
     */
    private static HttpEntity deserialize(BasicHttpResponse message, String wire) throws Exception {
        SessionInputBufferImpl buffer = new SessionInputBufferImpl(new HttpTransportMetricsImpl(), 1024);
        buffer.bind(new ByteArrayInputStream(wire.getBytes(StandardCharsets.US_ASCII)));
        return new EntityDeserializer(new LaxContentLengthStrategy()).readEntity(buffer, message);
    }

    @Test
    public void entitiesAreFramedByTheirLengthStrategyAndTokensParsed() throws Exception {
        // Chunked framing writes the size in hex (5), the data, then a zero-size last chunk and an
        // empty trailer line.
        assertEquals("5\r\nhello\r\n0\r\n\r\n", serialize(message("Transfer-Encoding", "chunked"), "hello"));
        // With Content-Length 5 the body goes out as is, with no framing bytes.
        assertEquals("hello", serialize(message("Content-Length", "5"), "hello"));
        // A body longer than its declared length is cut at that length.
        assertEquals("hel", serialize(message("Content-Length", "3"), "hello"));

        HttpEntity chunked = deserialize(message("Transfer-Encoding", "chunked"), "5\r\nhello\r\n0\r\n\r\n");
        assertTrue(chunked.isChunked());
        assertEquals("hello", EntityUtils.toString(chunked));
        // On reading, Content-Length 3 yields only "hel" and leaves the rest of the wire bytes
        // unread.
        HttpEntity sized = deserialize(message("Content-Length", "3"), "hello");
        assertEquals(3, sized.getContentLength());
        assertEquals("hel", EntityUtils.toString(sized));
        // With neither Transfer-Encoding nor Content-Length, the length is -1 and the body runs to
        // the end of the stream.
        HttpEntity identity = deserialize(message("Content-Type", "text/plain"), "to the end");
        assertEquals(-1, identity.getContentLength());
        assertEquals("text/plain", identity.getContentType().getValue());
        assertEquals("to the end", EntityUtils.toString(identity));

        // Values given to the builder come back unchanged from the built config. The shared
        // DEFAULT reports -1 for the line length.
        HttpConfig.Builder limits = HttpConfig.newBuilder();
        limits.setMaxLineLength(8192);
        limits.setMaxHeaderCount(100);
        HttpConfig config = limits.build();
        assertEquals(8192, config.getMaxLineLength());
        assertEquals(100, config.getMaxHeaderCount());
        assertEquals(-1, HttpConfig.DEFAULT.getMaxLineLength());

        // Trace for "  a \t b ;rest": leading blanks are skipped, the blank run " \t " becomes one
        // space, the blank before ';' is dropped, and parsing stops at the delimiter. That gives
        // "a b" with the cursor on index 8, the ';'.
        CharArrayBuffer line = new CharArrayBuffer(32);
        line.append("  a \t b ;rest");
        ParserCursor cursor = new ParserCursor(0, line.length());
        assertEquals("a b", ParserUtils.parseToken(line, cursor, ParserUtils.newBitSet(';')));
        assertEquals(';', line.charAt(cursor.getPos()));
    }

    /** An emitter whose data and end the test drives. */
    private static final class Emitter extends FilteredDataEmitter {
        @Override
        public String charset() {
            // The string test sends UTF-8 bytes, including the two bytes of é, so this reports a
            // charset that matches them.
            return "UTF-8";
        }

        @Override
        public boolean isPaused() {
            return false;
        }

        /**
         * Exposes the emitter's report so a test can end the stream: null for a normal end, or an
         * exception for a failure.
         */
        void end(Exception error) {
            report(error);
        }
    }

    @Test
    public void parsersCollectAnEmittersDataIntoTheirFutures() throws Exception {
        Emitter emitter = new Emitter();
        // parse comes first because it installs the callbacks that the data pushed below is
        // delivered to.
        Future<String> text = new StringParser().parse(emitter);
        // The text arrives in two pieces, four UTF-8 bytes and then two, and the future joins
        // them.
        emitter.onDataAvailable(emitter, new ByteBufferList("h\u00e9l".getBytes(StandardCharsets.UTF_8)));
        emitter.onDataAvailable(emitter, new ByteBufferList("lo".getBytes(StandardCharsets.UTF_8)));
        // Only the end completes the future. Before it, get would block.
        emitter.end(null);
        assertEquals("h\u00e9llo", text.get());

        Emitter bytes = new Emitter();
        // The buffer parser keeps the raw bytes instead of decoding them as text.
        Future<ByteBufferList> buffer = new ByteBufferParser().parse(bytes);
        bytes.onDataAvailable(bytes, new ByteBufferList(new byte[] {7, 8, 9}));
        bytes.end(null);
        assertArrayEquals(new byte[] {7, 8, 9}, buffer.get().getAllByteArray());

        Emitter failing = new Emitter();
        Future<String> failed = new StringParser().parse(failing);
        // An end with an exception fails the future, so get throws ExecutionException with the
        // IOException as its cause.
        failing.end(new IOException("reset"));
        assertEquals("reset", assertThrows(ExecutionException.class, failed::get).getCause().getMessage());
    }

    /** Robolectric's own Conscrypt provider stays out, so that the JDK's TLS also runs here. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void thePlatformsGiveAContextAndSetTheApplicationProtocols() throws Exception {
        List<Protocol> protocols = Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1);
        ConscryptPlatform conscrypt = ConscryptPlatform.buildIfAvailable();
        assertNotNull(conscrypt);
        SSLContext context = conscrypt.getSSLContext();
        // Null arguments make the context use the default key managers, trust managers and random
        // source.
        context.init(null, null, null);
        assertEquals("Conscrypt", context.getProvider().getName());
        SSLSocket conscryptSocket = (SSLSocket) context.getSocketFactory().createSocket();
        // The socket is unconnected and no handshake has run, so no protocol has been selected yet
        // and the result is null.
        conscrypt.configureTlsExtensions(conscryptSocket, "example.com", protocols);
        assertNull(conscrypt.getSelectedProtocol(conscryptSocket));

        // Both the setter and the getter are JDK methods, so the reflection path can be checked on
        // a plain JDK socket.
        ReflectionPlatform reflection = new ReflectionPlatform(SSLParameters.class.getMethod("setApplicationProtocols", String[].class),
                SSLSocket.class.getMethod("getApplicationProtocol"));
        // SunJSSE is named explicitly so the socket comes from the JDK rather than from Conscrypt.
        SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
        jdk.init(null, null, null);
        SSLSocket jdkSocket = (SSLSocket) jdk.getSocketFactory().createSocket();
        reflection.configureTlsExtensions(jdkSocket, "example.com", protocols);
        // The protocols map to their ALPN names and keep their order: HTTP_2 becomes "h2" and
        // HTTP_1_1 becomes "http/1.1".
        assertArrayEquals(new String[] {"h2", "http/1.1"}, jdkSocket.getSSLParameters().getApplicationProtocols());
        // The JDK getter returns null before a handshake, and the platform passes that null
        // through.
        assertNull(reflection.getSelectedProtocol(jdkSocket));
        // Conscrypt is not the provider of a JDK socket: nothing is set or read through it.
        conscrypt.configureTlsExtensions(jdkSocket, "example.com", Arrays.asList(Protocol.HTTP_1_1));
        assertNull(conscrypt.getSelectedProtocol(jdkSocket));
        // A getter that fails on the socket fails as an assertion.
        ReflectionPlatform broken = new ReflectionPlatform(SSLParameters.class.getMethod("setApplicationProtocols", String[].class),
                SSLSocket.class.getMethod("startHandshake"));
        // startHandshake on an unconnected socket throws, so the reflective call fails. The
        // platform reports that failure as an AssertionError with this message.
        assertEquals("unable to get selected protocols", assertThrows(AssertionError.class, () -> broken.getSelectedProtocol(jdkSocket)).getMessage());
    }

    /**
     * Each frame has its own method name and line, so assertSame can tell which position a frame
     * came from.
     */
    private static StackTraceElement[] frames(int count) {
        StackTraceElement[] frames = new StackTraceElement[count];
        for (int i = 0; i < count; i++) {
            frames[i] = new StackTraceElement("C", "m" + i, "C.java", i);
        }
        return frames;
    }

    @Test
    public void deepStacksAreTrimmedToTheirLimits() {
        // 3000 frames are cut to 1024: the first 512 (0 to 511) and the last 512 (2488 to 2999,
        // since 3000 - 512 = 2488), so trimmed[512] is deep[2488].
        StackTraceElement[] deep = frames(3000);
        StackTraceElement[] trimmed = new HeadTailStackTraceTrimmer().trim(deep);
        assertEquals(1024, trimmed.length);
        assertSame(deep[511], trimmed[511]);
        assertSame(deep[2488], trimmed[512]);
        assertSame(deep[2999], trimmed[1023]);
        StackTraceElement[] shallow = frames(10);
        // A trace within the limit comes back as the same array, not a copy.
        assertSame(shallow, new HeadTailStackTraceTrimmer().trim(shallow));

        // The given trimmers run in turn on each other's output. A result still longer than 1024
        // is cut to 1024 while keeping its last frame, as the 2000-frame case shows with
        // deep[1999] at the end.
        StackTraceElement[] firstTwoThousand = new CompositeStackTraceTrimmer(stack -> Arrays.copyOf(stack, 2000)).trim(deep);
        assertEquals(1024, firstTwoThousand.length);
        assertSame(deep[1999], firstTwoThousand[1023]);
        StackTraceElement[] topHundred = new CompositeStackTraceTrimmer(stack -> Arrays.copyOf(stack, 2000), stack -> Arrays.copyOf(stack, 100)).trim(deep);
        assertEquals(100, topHundred.length);

        // The snapshot keeps the message and the trimmed trace, and follows the cause chain. The
        // inner IOException has no cause, so that link is null.
        IllegalStateException error = new IllegalStateException("outer", new IOException("inner"));
        error.setStackTrace(deep);
        ThrowableSnapshot snapshot = new ThrowableSnapshot(error, new HeadTailStackTraceTrimmer());
        assertEquals("outer", snapshot.message);
        assertEquals(1024, snapshot.stackTrace.length);
        assertEquals(IOException.class.getName(), snapshot.cause.className);
        assertNull(snapshot.cause.cause);
    }

    @Test
    public void widgetsHoldAndResetTheirChildrenAndSessionsCarryTheirFields() {
        // resetSolverVariables needs a Cache, and here it runs while the container still holds one
        // child. reset then empties the children list.
        WidgetContainer container = new WidgetContainer();
        ConstraintWidget child = new ConstraintWidget();
        container.children.add(child);
        container.resetSolverVariables(new Cache());
        container.reset();
        assertTrue(container.children.isEmpty());

        // Adding the helper to itself, or adding null, is not counted, so six real members give a
        // widgetCount of exactly 6.
        WidgetGroupHelper group = new WidgetGroupHelper();
        group.add(group);
        group.add(null);
        ConstraintWidget[] members = new ConstraintWidget[6];
        HashMap<ConstraintWidget, ConstraintWidget> copies = new HashMap<>();
        for (int i = 0; i < members.length; i++) {
            members[i] = new ConstraintWidget();
            group.add(members[i]);
            copies.put(members[i], new ConstraintWidget());
        }
        assertEquals(6, group.widgetCount);
        WidgetGroupHelper copy = new WidgetGroupHelper();
        // copy replaces each widget with its entry in the map and keeps the order, so slot 5 holds
        // the copy of members[5].
        copy.copy(group, copies);
        assertEquals(6, copy.widgetCount);
        assertSame(copies.get(members[5]), copy.widgets[5]);
        // removeAll brings the count back to 0.
        group.removeAll();
        assertEquals(0, group.widgetCount);

        SessionDetails details = new SessionDetails();
        Priority priority = new Priority(3);
        // The session keeps the given objects, so the same details and the priority of level 3
        // come back.
        SessionData session = new SessionData(1700000000000L, new ApplicationInfo(), priority, details);
        assertSame(details, session.getDetails());
        assertEquals(3, session.getPriority().level);
        // The fields are positional: the apiKey is the eighth argument, the buildId the fourth,
        // and the deliveryMechanism the last.
        CrashReportData report = new CrashReportData("unity", "12", "1.2", "build-7", null, "uuid", "2022.1", "key", 1);
        assertEquals("key", report.apiKey);
        assertEquals("build-7", report.buildId);
        assertEquals(1, report.deliveryMechanism);
    }

    @Test
    public void aDoubleTapStepsTheZoomAndALongPressReachesTheListener() {
        // The 100 by 100 bitmap sits in a 200 by 200 frame. Measuring and laying out by hand gives
        // the image its bounds before the controller is made.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView image = new ImageView(activity);
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(image, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(frame);
        frame.measure(200, 200);
        frame.layout(0, 0, 200, 200);
        ImageZoomController controller = new ImageZoomController(image);
        boolean[] longClicked = new boolean[1];
        controller.setOnLongClickListener(view -> longClicked[0] = view == image);

        // onDoubleTap is called directly with one down event. Three taps step the scale from 1.75
        // to 3.0 and then back to 1.0, and the tolerance allows for float rounding.
        DoubleTapZoomListener doubleTap = new DoubleTapZoomListener(controller);
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 60, 0);
        float[] steps = new float[3];
        for (int i = 0; i < 3; i++) {
            doubleTap.onDoubleTap(tap);
            steps[i] = controller.getScale();
        }
        assertArrayEquals(new float[] {1.75f, 3.0f, 1.0f}, steps, 0.01f);

        // A down with no up, followed by one second of looper time, is held longer than the
        // long-press timeout. The listener records true only if it was handed the image view.
        long now = SystemClock.uptimeMillis();
        controller.onTouch(image, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 60, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(longClicked[0]);
    }
}
