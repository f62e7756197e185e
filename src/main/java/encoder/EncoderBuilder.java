package encoder;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.ProgressCallback;

import app.ion.IonFutureCallback;
import app.ion.LoggingProgressCallback;

/**
 * F is the result of encodeJson and R the type withTransform returns. File and property additions
 * are inherited.
 */
public interface EncoderBuilder<F, R extends EncoderBuilder,
        M extends FileAppender, U extends PropertyAdder>
        extends FileAppender<M>, PropertyAdder<U> {

    EncoderBuilder build();

    EncoderBuilder withCodec(LoggingProgressCallback codec);

    R withTransform(IonFutureCallback future);

    F encodeJson(JsonObject json);

    EncoderBuilder withHandler(ProgressCallback handler);
}
