/*
 * Combines DataSink and DataEmitter in one type, with getDataSink exposing the sink side.
 */
package net.dortavo;

import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.DataSink;

public interface AsyncDuplex extends DataSink, DataEmitter {
    DataSink getDataSink();
}
