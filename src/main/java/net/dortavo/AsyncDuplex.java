package net.dortavo;

import com.koushikdutta.async.m_2;
import com.koushikdutta.async.p_2;

public interface AsyncDuplex extends m_2, p_2 {
    m_2 getDataSink();
}
