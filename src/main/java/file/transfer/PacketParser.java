/*
 * Decodes received file-transfer packets. Byte 0 is the payload type, bytes 1 and 2 a big-endian
 * payload length, and fields start at offset 3. packetSize is taken as the whole packet length
 * including those 3 header bytes. Sequence ids come in 2 bytes, or in 4 bytes flagged by the top
 * bit of their first byte. ACK_DATA bodies hold a list of ids, DATA bodies hold type-length-value
 * records, and confirmation-style bodies hold one id.
 */
package file.transfer;

import android.util.Log;

public final class PacketParser {
	
	/**
	 * Works in two passes. The first counts the ids that fit wholly before min(packetSize,
	 * length), so the array can be sized and a truncated trailing id is dropped; the second
	 * decodes them. Example: body bytes 00 05 80 00 01 00 at offset 3 with packetSize 9 give steps
	 * 2 then 4, count 2, and ids 5 and 256.
	 */
	public static int[] parseAckData(int packetSize, byte[] recvData){
		 
		int startPos = 3;
		int count = 0;
		int[] ackDataSeqID;
		
		int limit = Math.min(packetSize, recvData.length);
		for (count=0,startPos=3;startPos<limit;count++)
		{
			int step = (((recvData[startPos]>>>7) & 1) == 1) ? 4 : 2;
			if(startPos + step > limit)
				break;
			startPos += step;
		}
		
		
		ackDataSeqID = new int[count];
		
		Log.d("PacketParser", "******************Parsing ACK_DATA Packet******************");
		Log.d("PacketParser", "Number of ack data sequenceId received " + count);
		startPos = 3;
		
		for(int index=0;index<ackDataSeqID.length;index++){
			if(((recvData[startPos]>>>7) & 1) == 1){
				ackDataSeqID[index] = readLongSequenceId(startPos, recvData);
				startPos += 4;
			}
			else{
				// A 2-byte id has its top bit clear, so it is at most 0x7FFF.
				ackDataSeqID[index] = ((recvData[startPos++] & 0xFF)<<8) | (recvData[startPos++] & 0xFF);
			}
			
			Log.d("PacketParser", "Received Ack data sequenceID " + ackDataSeqID[index]);
		}
		
		return ackDataSeqID;
	}
	
	/**
	 * Reads four bytes big-endian with the flag bit masked off, so the result lies in 0 to
	 * 0x7FFFFFFF and is never negative; 80 00 01 00 gives 256.
	 */
	private static int readLongSequenceId(int startAddr,byte[] p){
		int pu24val = ((p[startAddr++]&0x7F) << 8);
		pu24val |= (p[startAddr++]&0xFF);
		pu24val <<= 8;
		pu24val |= (p[startAddr++]&0xFF);
		pu24val <<= 8;
		pu24val |= p[startAddr]&0xFF;
		return pu24val;
	}

	/**
	 * The id length is packetSize minus the 3 header bytes. A 2-byte id is read as all 16 bits
	 * without checking the flag, and a 4-byte one goes through readLongSequenceId. Any other
	 * length or a too-short array returns 0; packetSize 6 gives length 3 and thus 0.
	 */
	public static int parseConfirmation(int packetSize, byte[] recvData){
		int sequenceIdLength = packetSize-3;
		int sequenceId=0;
		
		
		if(sequenceIdLength==2 && recvData.length >= 5){
			sequenceId = ((recvData[3]&0xFF)<<8) | (recvData[4]&0xFF);
		}
		else if(sequenceIdLength==4 && recvData.length >= 7){
			sequenceId = readLongSequenceId(3, recvData);
		}
		Log.d("PacketParser37", "**************Parsing CONFIRMATION Packet****************");
		Log.d("PacketParser37", "Confirmation packet sequenceId length :" + sequenceIdLength+ "\nConfirmation packet sequenceId :" + sequenceId);
		return sequenceId;
	}
	
	/**
	 * Same decoding as parseConfirmation, applied to ACK_CONFIRMATION packets.
	 */
	public static int parseAckConfirmation(int packetSize, byte[] recvData){
		int sequenceIdLength = packetSize-3;
		int sequenceId=0;
		
		
		if(sequenceIdLength==2 && recvData.length >= 5){
			sequenceId = ((recvData[3]&0xFF)<<8) | (recvData[4]&0xFF);
		}
		else if(sequenceIdLength==4 && recvData.length >= 7){
			sequenceId = readLongSequenceId(3, recvData);
		}
	    Log.d("PacketParser37", "*************Parsing ACK_CONFIRMATION Packet**************");
		Log.d("PacketParser37", "Ack Confirmation packet sequenceId length :" + sequenceIdLength + "\nAck Confirmation packet sequenceId :" + sequenceId);
		return sequenceId;
	}
	
	/**
	 * Decodes the id as parseConfirmation does, but only logs it.
	 */
	public static void parseAsk(int packetSize, byte[] recvData){
		int sequenceIdLength = packetSize-3;
		int sequenceId=0;
		
		
		if(sequenceIdLength==2 && recvData.length >= 5){
			sequenceId = ((recvData[3]&0xFF)<<8) | (recvData[4]&0xFF);
		}
		else if(sequenceIdLength==4 && recvData.length >= 7){
			sequenceId = readLongSequenceId(3, recvData);
		}
		Log.d("PacketParser37", "*****************Parsing ASK Packet*******************");
		Log.d("PacketParser37", "Received Ask packet sequenceId length :" + sequenceIdLength + "\nAsk packet sequenceId :" + sequenceId);
	}
	
	/**
	 * Walks records made of 1 type byte and a 2-byte big-endian length, followed by the value.
	 * Type 1 sets the index, type 2 the data, and type 3 is read as an MD5 string; a later record
	 * of the same type overwrites an earlier one. Without a type 2 record the chunk's data is
	 * null, and without a type 1 record its index is 0.
	 */
	public static FileReceiver.DataChunk parseData(int packetSize, byte[] recvData){
		int sequenceId = 0;
		
		int startPos = 3;
		int tlvType;
		int tlvlength;
		String md5 = null;
		
		byte[] fileData = null;
		Log.d("PacketParser", "*******************Parsing DATA Packet********************");
		
		int end = Math.min(packetSize, recvData.length);
		// A record header needs three bytes. The loop also stops when a declared length runs past
		// the end, so a truncated record is dropped.
		while (startPos + 3 <= end) {
			tlvType = recvData[startPos++] & 0xFF;
			tlvlength = ((recvData[startPos++] & 0xFF) << 8)
					| (recvData[startPos++] &0xFF);
			if (tlvlength > end - startPos)
				break;
			switch (tlvType) {
			case 0x01:
				if(tlvlength == 2){
					sequenceId = ((recvData[startPos++]&0xFF)<<8) | (recvData[startPos++]&0xFF);
				}
				else if(tlvlength== 4){
					sequenceId = readLongSequenceId(startPos, recvData);
					startPos += 4;
				}
				Log.d("PacketParser", "Data packet sequence ID : " + sequenceId);
				break;
			
			case 0x02:
				fileData = new byte[tlvlength];
				System.arraycopy(recvData, startPos, fileData, 0, tlvlength);
				startPos += tlvlength;
				Log.d("PacketParser", "Data packet  Data length : " + tlvlength);
				break;
			
			case 0x03:
				// Decoded with the platform default charset.
				md5 = new String(recvData, startPos, tlvlength);
				Log.d("PacketParser", "Data packet  MD5 String : " + md5);
				startPos += tlvlength;
				break;
			
			default:
				break;
			}
		}
	    FileReceiver.DataChunk dataChunk = new FileReceiver.DataChunk();
	    dataChunk.index = sequenceId;
	    dataChunk.data = fileData;
		return dataChunk;
	}
	

	
	/**
	 * Reads bytes 1 and 2 big-endian, giving 0 to 65535; an array shorter than three bytes throws.
	 */
	public static int parsePayloadLength(byte[] recvPacket){
		int payloadLength;
		payloadLength = ((recvPacket[1] & 0xFF)<<8) | (recvPacket[2]&0xFF);
		Log.d("PacketParser", "Payload Length : " + payloadLength);
		return payloadLength;
	}
	
	
	/**
	 * Returns the type byte as 0 to 255 when it is one of 1 to 6, else -101. The name lookup only
	 * feeds the log line.
	 */
	public static int parsePayloadType(byte[] recvPacket){
	    // -101 marks an invalid payload type
	    if(recvPacket.length == 0)
	        return -101;

		int payloadType;
		payloadType = recvPacket[0] & 0xFF;
		
		if(payloadType!=1 && payloadType!=4 && payloadType!=2 && payloadType!=3 && payloadType!=5 && payloadType!=6){
			Log.d("PacketParser", "Payload type not valid");
			return -101;
		}
		
		String payloadTypeString=null;
		switch (payloadType) {
		case 0x01:
			payloadTypeString = "PAYLOAD_TYPE_DATA";
			break;

		case 0x02:
			payloadTypeString = "PAYLOAD_TYPE_ACK_DATA";
			break;
			
		case 0x03:
			payloadTypeString = "PAYLOAD_TYPE_ASK";
			break;
			
		case 0x04:
			payloadTypeString = "PAYLOAD_TYPE_ECHO";
			break;
			
		case 0x05:
			payloadTypeString = "PAYLOAD_TYPE_CONFIRMATION";
			break;
			
		case 0x06:
			payloadTypeString = "PAYLOAD_TYPE_ACK_CONFIRMAIION";
			break;

		default:
			break;
		}
		Log.d("PacketParser", "Payload type :" + payloadTypeString);
		return payloadType;
	}
}
