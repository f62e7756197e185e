/*
 * Supplies a FileProcessor implementation that declares no members of its own.
 */
package app.ion;

import com.elvalio.api.fileApi.imageProcessors.FileProcessor;

public final class ImageProcessor implements FileProcessor {
}
