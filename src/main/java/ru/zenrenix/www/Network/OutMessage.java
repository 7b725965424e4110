/*
 * Builds an outgoing binary message in a byte array, where offset is both the next write position
 * and the message length. Multi-byte values are written lowest byte first. The (msgid, full_len)
 * constructor allocates full_len plus 7 bytes and writes a 7-byte header: a marker byte, the
 * 2-byte id and the 4-byte length. A write past the array end throws
 * ArrayIndexOutOfBoundsException, so callers must size the buffer, or grow it with
 * adjustOutBuffer, before writing.
 */
package ru.zenrenix.www.Network;

import java.io.UnsupportedEncodingException;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.utils.Logger;

public class OutMessage {
	
//#############################################################	
	private byte[] buffer;
	private int offset;
	private final static boolean USE_LOG = false;
//#############################################################	
	
//#############################################################
// Функции класса	
	public OutMessage(int size) {
		buffer = new byte[size];
		offset = 0;
	}
	
	public OutMessage(byte small_msg) {
		buffer = new byte[1];
		buffer[0] = small_msg;
		offset = 1;
	}
	
	public OutMessage(short msgid, int full_len) {
		offset = 0;
		// Example: full_len 10 gives a 17-byte array with offset 7 after the header.
		buffer = new byte[full_len + 7];
		prepareUniMsgHead(msgid, full_len);
	}
	
	/**
	 * Wraps an already complete message: offset is set to its length, so getSize reports the whole
	 * array and any further write overflows.
	 */
	public OutMessage(byte[] buffer) {
		this.buffer = buffer;
		this.offset = buffer.length;
	}
	

	public byte[] getBuffer()	{ return this.buffer; }
	/**
	 * Bytes written so far, which can be fewer than getBuffer().length.
	 */
	public int getSize() { return this.offset; }
	
//#############################################################
	
//#############################################################
	public void prepareUniMsgHead(short msg_id, int full_len) {
		this.buffer[offset++] = (byte)0x2b;
		writeShort(msg_id);
		writeInt(full_len);
	}
//#############################################################

//#############################################################
	public void writeByte(byte b) {
		buffer[offset++] = b;
	}

	public void writeByte(byte[] bar) {
		for (byte b :bar) {
			buffer[offset++] = b;
		}
	}

	/**
	 * Example: 0x01020304 is written as the bytes 04 03 02 01.
	 */
	public void writeInt(int iv) {
		byte [] iva = new byte[4];
		
		iva[0] = (byte) (iv >>> 24);
		iva[1] = (byte) (iv >>> 16);
		iva[2] = (byte) (iv >>>  8);
		iva[3] = (byte) (iv       );
		
		// little-endian: lowest byte first
		for (int i = iva.length - 1; i >= 0; i--)
			writeByte(iva[i]);
	}

	public void writeShort(int sv) {
		byte [] sva = new byte[2];

		sva[0] = (byte) (sv >>> 8);
		sva[1] = (byte) (sv      );

		// little-endian: lowest byte first
		for (int i = sva.length - 1; i >= 0; i--)
			writeByte(sva[i]);
	}

	/**
	 * Writes the IEEE 754 bits lowest byte first, in the same order as writeInt.
	 */
	public void writeFloat (float fv) {
		int bits = Float.floatToIntBits(fv);

		writeByte(((Integer)(bits     )).byteValue());
		writeByte(((Integer)(bits >> 8)).byteValue());
		writeByte(((Integer)(bits >>16)).byteValue());
		writeByte(((Integer)(bits >>24)).byteValue());
	}
	

	/**
	 * Writes the encoded bytes with no length prefix or terminator, and an unsupported charset
	 * writes nothing. For Cp1254 with the language set to az, Ə and ə are replaced by Æ and æ
	 * before encoding.
	 */
	public void writeString(String src_str, String cs_name)
	{
		byte[] sbuf = null;

		try {
			String str = cs_name.equals("Cp1254") && Preferences.getLang().equals("az") ? src_str.replaceAll("Ə", "Æ").replaceAll("ə", "æ") : src_str;
			sbuf = str.getBytes(cs_name);
		}
		catch ( UnsupportedEncodingException e )
		{
			Logger.error(e);
		}
		
		if (sbuf != null) {
			for (byte sbuf_byte : sbuf) {
				writeByte(sbuf_byte);
			}
		}
	}	
//#############################################################
	

//#############################################################
/**
 * Это функция можно применить когда гарантированно известен нужный размер всех
 * данных. При этом она увеличивает максимальный предел исходного размера на size
 *
 * @param size
 *        на какую величину увеличить размер буфера
 */
	public void adjustOutBuffer(int size) {
		// The whole old array is copied and offset is unchanged, so bytes already written keep
		// their positions.
		byte[] buffer_new = new byte[buffer.length + size];
		System.arraycopy(this.buffer, 0, buffer_new, 0, this.buffer.length);
		this.buffer = buffer_new;
	}

//#############################################################
}
