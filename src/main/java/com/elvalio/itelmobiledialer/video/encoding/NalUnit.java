package com.elvalio.itelmobiledialer.video.encoding;

/** An H.264 NAL unit, the piece that NalUnitBuffer holds. */
public final class NalUnit {
}
