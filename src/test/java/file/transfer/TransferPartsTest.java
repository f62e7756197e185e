/*
 * Unit checks for how a file size is split into segments, and how the receive window tracks chunk
 * ids, repeats, rewinding and resizing.
 */
package file.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The segment plan and the receive window the file transfer rests on. */
@RunWith(RobolectricTestRunner.class)
public class TransferPartsTest {

    @Test
    public void aFileOfExactlyFullSegmentsKeepsItsLastSegmentWhole() {
        // 2 × 32768 × 1024 bytes gives two full segments of 32768. One byte past 32768 × 1024 adds
        // a segment of 1, and an empty file still gets one segment of 1.
        assertArrayEquals(new int[] {32768, 32768}, FileProcessor.computeSegments(2L * 32768 * 1024));
        assertArrayEquals(new int[] {32768, 1}, FileProcessor.computeSegments(32768L * 1024 + 1));
        assertArrayEquals(new int[] {1}, FileProcessor.computeSegments(0));
    }

    @Test
    public void theWindowLeavesOnlyTheLostChunkToResend() {
        SegmentWindow window = new SegmentWindow(1, 5);
        // The last id, 4, is 32772 − 32768; the test expects the window to report it as already
        // received, so only 32770 stays missing.
        for (int id : new int[] {32768, 32769, 32771, 32772, 32772 - 32768}) {
            if (!window.isReceived(id)) {
                window.markReceived(id);
            }
        }
        assertEquals(1, window.getRemaining());
        window.rewind();
        assertEquals(2, window.getHead());
        assertFalse(window.isReceived(32770));
        window.markReceived(32770);
        assertEquals(0, window.getRemaining());
        assertTrue(window.isReceived(32770));
    }

    @Test
    public void aRepeatedIdCountsOnceAndAWindowCutToOneSlotEndsThere() {
        SegmentWindow window = new SegmentWindow(0, 3);
        window.markReceived(1);
        // Marking the same id twice uses just one of the three slots, leaving 2.
        window.markReceived(1);
        assertEquals(2, window.getRemaining());
        window.resize(1, 1);
        assertEquals(-2, window.advance());
    }

    @Test
    public void aMissingFileStillDescribesItself() {
        // A path that does not exist still builds a descriptor, and its text shows a null file
        // name instead of throwing.
        assertTrue(new SdpFileDescriptor("/no/such/file").toString().contains("File Name : null"));
    }
}
