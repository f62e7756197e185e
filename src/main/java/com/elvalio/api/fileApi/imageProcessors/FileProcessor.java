package com.elvalio.api.fileApi.imageProcessors;

/** Marks a processor of the files that the file API sends. */
public interface FileProcessor {
}
