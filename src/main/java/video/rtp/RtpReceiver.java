/*
 * Receives RTP datagrams from SIPProvider's video socket on a background loop and hands each
 * payload to a subclass. For every packet, run reads the timestamp, SSRC and sequence number from
 * the header into fields, logs sequence gaps, and calls processPayload with the shared receive
 * buffer. start must be called to set the running flag; stopReceiving clears it and stops the
 * player. Subclasses set player and call startPlayback once they have frames.
 */
package video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public abstract class RtpReceiver extends Thread
  {
  /**
   * This flag is static, so all receivers share it: constructing any receiver or stopping any one
   * clears it for every loop.
   */
  protected static volatile boolean running;

  public String state;
  protected VideoPlayer player;
  protected int ssrc;
  protected long timestamp;
  protected int sequenceNumber;
  protected int packetLength;
  protected byte[] buffer;
  protected DatagramPacket packet;

  public RtpReceiver()
    { 
    state = "INITIAL";
    player = null;
    running = false;
    ssrc = -1;
    timestamp = -1;
    sequenceNumber = -1;
    packetLength = -1;
    // Datagrams longer than 2048 bytes are truncated to fit the buffer.
    buffer = new byte[2048];
    }

  protected final boolean hasMarker()
    { 
    // The RTP marker bit is the top bit of header byte 1 in the buffer the last packet was
    // received into.
    return (buffer[1] & 0x80) != 0;
    }
  
  protected abstract void processPayload(byte[] data);

  protected final void startPlayback()
    {
    if (!VideoPlayer.isPlaying && !state.equals("PAUSED"))
      { 
      // The flag is set before prepare and play, so packets that arrive meanwhile do not start
      // playback a second time.
      VideoPlayer.isPlaying = true;
       
      player.prepare();
      player.play();
      }
    }
  
  public final void stopReceiving()
    {
    running = false;
    this.interrupt();
    VideoPlayer.isPlaying = false;
    player.stopPlayback();
    }
   
  @Override
  public final void run()
    {
    packet = new DatagramPacket(buffer, buffer.length);
    try
      {
      if(SIPProvider.videoSocket == null || SIPProvider.videoSocket.isClosed())
        {
        stopReceiving();
        return;
        }
      // A receive blocks for at most 200 seconds, after which the timeout branch retries.
      SIPProvider.videoSocket.setSoTimeout(200*1000);
      }
    catch (final SocketException e)
      {
      e.printStackTrace();
      }
    // Each receive points the packet at this array, which hasMarker and the header parsing read.
    buffer = new byte[2048];
    while (running)
      {
      try
        {
        packet.setData(buffer);
        packet.setLength(buffer.length);

        if(SIPProvider.videoSocket == null || SIPProvider.videoSocket.isClosed())
          {
          running = false;
          return;
          }
        
        try
        	{
        	SIPProvider.videoSocket.receive(packet);
        	Log.d("DEBUG","received from: "+SIPProvider.videoSocket.getLocalPort());
        	}
        catch (final SocketException e)
	      {
	      e.printStackTrace();
	      running = false;
	      return;
	      }

        // stopReceiving may clear the flag while receive is blocked; a packet that arrives after
        // that is not processed.
        if(!running)
          return;
        
        } 
      catch (final SocketTimeoutException e) 
        {
        // A timeout is not fatal; the loop checks running and waits again.
        Log.d("DEBUG","Can't receive from: "+SIPProvider.videoSocket.getLocalPort());
        e.printStackTrace();
        continue;
        }
      
      catch (final IOException e)
        {
        e.printStackTrace();
        return;
        }
      byte[] data = packet.getData();
      packetLength = packet.getLength();

      // An empty datagram has no header to parse and is skipped.
      if (packetLength == 0)
        { 
        continue;
        }

      // RTP header: timestamp in bytes 4-7, SSRC in bytes 8-11, sequence number in bytes 2-3
      timestamp = ((buffer[4] & 0xff) << 24) | ((buffer[5] & 0xff) << 16) |
                  ((buffer[6] & 0xff) << 8) | (buffer[7] & 0xff);

      // The timestamp is computed as an int, so a value with the top bit set becomes a negative
      // long. The SSRC is read only from the first packet.
      if (ssrc == -1)
        {
        ssrc = ((buffer[8] & 0xff) << 24) | ((buffer[9] & 0xff) << 16) |
               ((buffer[10] & 0xff) << 8) | (buffer[11] & 0xff);
        }

      int oldSequenceNumber = sequenceNumber;

      sequenceNumber = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
      Log.d("RtpReceiver", "Last Sequence No: "+oldSequenceNumber+" current Seq no: "+sequenceNumber);

      // Example: previous 10 and current 13 log 11 and 12. The first packet (previous -1), a wrap
      // from 65535 to 0, and out-of-order packets log nothing.
      for (int m = oldSequenceNumber + 1; m < sequenceNumber && oldSequenceNumber != -1; m++)
    	  Log.e("RtpReceiver", "Packet Missing! Sequence No: "+m);

      if (running)
        {
        processPayload(data);
        }
           
    }
    
  }
  
  @Override
  public final void start()
    {
    running = true;
    
    // running is set before the thread starts so the loop runs; run executes on a new Thread that
    // wraps this object.
    new Thread(this).start();
    }

  }
