/*
 * Holds the NAL units of one frame in sequence-number order, up to 400. Completeness does not
 * depend on the units: markComplete sets it and reset clears it. getUnits returns a fresh array
 * with only the filled part.
 */
package video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.NalUnit;

public final class NalUnitBuffer
  {
  private NalUnit[] units;
  private boolean complete;
  private int count;
  private int[] sequenceNumbers;
  
  public NalUnitBuffer()
    {
    complete = false;
    count = 0;
    units = new NalUnit[400];
    sequenceNumbers = new int[400];
    }

  public final NalUnit[] getUnits()
    {
    // Only the first count slots are copied, so entries left behind by reset are never returned;
    // an empty buffer gives an empty array.
    NalUnit[] units = new NalUnit[count];
    System.arraycopy(this.units, 0, units, 0, count);
    
    return units;
    }
  
  public final boolean isComplete()
    {
    return complete;
    }
  
  public final void markComplete()
    {
    complete = true;
    }
  
  public final void add(NalUnit nalUnit, int sequenceNumber)
    {
    // Because reset also clears complete, a unit that overflows starts a new frame that is not yet
    // complete.
    if (count >= units.length)
      {
      // too many units for one frame: drop the partial frame
      reset();
      }
    units[count] = nalUnit;
    sequenceNumbers[count] = sequenceNumber;
    count++;

    // keep units ordered by sequence number (insertion step, XOR swap)
    for (int i = count - 1; i > 0 && sequenceNumbers[i-1] > sequenceNumbers[i]; i--)
      {
      // Units are ordered by plain int comparison: 7 followed by 5 swaps, and 0 arriving after
      // 65535 is moved ahead of it.
      int small = i-1;
      
      NalUnit tempUnit = units[small];
      units[small] = units[i];
      units[i] = tempUnit;

      sequenceNumbers[i] = sequenceNumbers[i] ^ sequenceNumbers[small];
      sequenceNumbers[small] = sequenceNumbers[i] ^ sequenceNumbers[small];
      sequenceNumbers[i] = sequenceNumbers[i] ^ sequenceNumbers[small];
      }
    }

  public final void reset()
    {
    count = 0;
    complete = false;
    }
  }
