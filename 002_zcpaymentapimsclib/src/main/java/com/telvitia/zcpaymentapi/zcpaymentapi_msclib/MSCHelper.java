/*
 * Shared byte-level helpers and control-character constants for MSC framing: an XOR checksum, a
 * two-byte big-endian length prefix, a big-endian short decoder and a 7-bit mask. All methods are
 * static and keep no state.
 */
package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import com.telvitia.snap.responsebase.DataResponseBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class MSCHelper
{
	/**************************************
	 *  SCRA MSC Control Chars
	 **************************************/	
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;   
	public static final byte ACK = 0x06;
	public static final byte NAK = 0x15;
	public static final byte ENQ = 0x05;
	public static final byte EOT = 0x04;
	public static final byte SYN = 0x16;
	public static final byte CAN = 0x18;
	public static final byte FS = 0x1C;   
	public static final byte[] C_BLOCK = "000".getBytes();
	
	/**************************************
	 *  Data Specs
	 **************************************/
	public static final int MAX_DGRAM_SIZE = 4096;

	/**************************************
	 *  Helper Methods 
	 **************************************/
	
	// XORs all input bytes into a single LRC byte
	public static DataResponseBase<byte[]> calculateLRC(byte[] bytesIn)
	{
		// Result codes are -15 for null input, 0 with a one-byte array on success, and -8 if an
		// exception occurs. Example: {0x02, 0x31, 0x03} gives 0x02^0x31=0x33, then 0x33^0x03=0x30;
		// an empty array gives 0x00.
		DataResponseBase<byte[]> retVal = new DataResponseBase<byte[]>(-1);
		byte[] lrcOut = new byte[1];
		
		if (null == bytesIn)
			retVal = new DataResponseBase<byte[]>(-15, "NULL sent on LRC calculation");
		else
		{
			try
			{
				lrcOut[0] = 0;
				
				for (int i = 0; i < bytesIn.length; i++)
				{
					lrcOut[0] ^= bytesIn[i];
				}
				
				retVal = new DataResponseBase<byte[]>(0);
				retVal.setData(lrcOut);
			}
			catch (Exception e)
			{
				retVal = new DataResponseBase<byte[]>(-8, e.getMessage());
			}
		}
		
		return retVal;
	}

	// Adds packet length header, in BigEndian mode, to a byte array
	public static byte[] addLengthHeader(String toSend)
	{
		byte[] retVal = null;
		
		if (null != toSend)
		{
			// Converts the string with the platform default charset; a null string returns null.
			retVal = addLengthHeader(toSend.getBytes());
		}
		
		return retVal;
	}
	
	public static byte[] addLengthHeader(byte[] toSend)
	{
		byte[] retVal = null;
		
		if (null != toSend)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] packetSizeBytes = new byte[2];
			// Only the low 16 bits of the length survive, so lengths above 65535 wrap; the byte
			// casts keep lengths 32768-65535 correct despite the negative short. Example:
			// 'CONNECT' (7 bytes) gets prefix {0x00, 0x07}, and 40000 bytes get {0x9C, 0x40}.
			short packetSize = (short)toSend.length;
			
			packetSize = (short)(packetSize & 0x0FFFF);
			packetSizeBytes[0] = (byte)(packetSize >> 8);
			packetSizeBytes[1] = (byte)(packetSize & 0x0FF);

			try
			{
				baos.write(packetSizeBytes);
				baos.write(toSend);
			}
			catch (IOException ioe)
			{
				return retVal;
			}
			
			retVal = baos.toByteArray();
		}
		
		return retVal;
	}
	
	public static short bytesToShort(byte[] bytesIn)
	{
		short retVal = 0;
		
		try
		{
			// Decodes the first two bytes big-endian, e.g. {0x01, 0x2C} gives 300. Fewer than two
			// bytes, or null, end in the catch and return 0, the same value as for {0x00, 0x00}.
			short[] shorts = new short[bytesIn.length / 2];
			ShortBuffer sb = ByteBuffer.wrap(bytesIn).order(ByteOrder.BIG_ENDIAN).asShortBuffer();
			sb = sb.get(shorts);
			retVal = sb.get(0);
		}
		catch (Exception e) 
		{
			retVal = 0;
		}
		
		return retVal;
	}
	
	// Removes hi bit on each byte of a byte array
	public static byte[] stripHiBit(byte[] bytesIn)
	{
		byte[] retVal = null;
		
		try
		{
			if (null != bytesIn)
			{
				if (0 != bytesIn.length)
				{				
					retVal = new byte[bytesIn.length];
									
					for (int i = 0; i < bytesIn.length; i++)
					{
						retVal[i] = (byte)(bytesIn[i] & 0x07F);
					}
				}
				else
					retVal = new byte[0];
			}
		}
		catch (Exception e) 
		{
			retVal = null;
		}
		
		return retVal;
	}
}
