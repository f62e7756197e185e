package encoder;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.ProgressCallback;

import app.ion.IonFutureCallback;
import app.ion.LoggingProgressCallback;

/**
 * F is the result of setJsonObjectBody and R the type onHeaders returns. File and property additions
 * are inherited.
 */
public interface EncoderBuilder<F, R extends EncoderBuilder,
        M extends FileAppender, U extends PropertyAdder>
        extends FileAppender<M>, PropertyAdder<U> {

    EncoderBuilder noCache();

    EncoderBuilder uploadProgress(LoggingProgressCallback callback);

    R onHeaders(IonFutureCallback callback);

    F setJsonObjectBody(JsonObject json);

    EncoderBuilder progress(ProgressCallback callback);
}
