/*
 * Implements the traditional PKWARE ZIP stream cipher. The constructor seeds the three keys, mixes
 * in the password bytes, then runs the 12-byte encryption header through the cipher and rejects
 * the password if the header's last byte fails the check. After that, decrypt continues from the
 * same cipher state, so data must be passed in stream order.
 */
package crypto;

import crypto.cipher.CipherState;
import net.lingala.zip4j.exception.ZipException;

import net.lingala.zip4j.util.Zip4jUtil;

public final class StandardDecrypter implements Decrypter {
public CipherState cipher = new CipherState();
	
	
	public StandardDecrypter(char[] passwd,long crc,long modDate,byte[] secHeader,boolean oldWay) throws ZipException {
		if(passwd == null || passwd.length <= 0) {
			throw new ZipException("Wrong password!",ZipException.Type.WRONG_PASSWORD);
		}
		// initialize keys
		cipher.keys[0] = 0x12345678;
		cipher.keys[1] = 0x23456789;
		cipher.keys[2] = 0x34567890;
		
		// The negated oldWay flag is passed to the char-to-byte conversion, so the two modes can
		// turn the same password into different bytes.
		byte[] passwdBytes = Zip4jUtil.convertCharArrayToByteArray(passwd, !oldWay);
		// update keys by password
		for(byte passwdb : passwdBytes) {
			cipher.updateKeys((byte)(passwdb & 0xFF));
		}
		
		// secHeader must hold at least 12 bytes. Each header byte is decrypted and fed back into
		// the keys, just as data bytes are.
		byte headerByte = secHeader[0];
		for(int i = 0; i < 12; i++){
			if(i+1 == 12){
				// 12th byte checksum
				byte checkByte = (byte)(headerByte ^ cipher.decryptByte());
				// A password is accepted when the decrypted 12th byte equals either the top byte
				// of the CRC or the high byte of the modification time. For example, a crc of
				// 0xAB123456 gives a check value of 0xAB.
				boolean crcMatch = ((checkByte == (byte)(crc>>24))?true:false);
				boolean modMatch = ((checkByte == (byte)(modDate>>8))?true:false);
				if(!crcMatch && !modMatch)
					throw new ZipException("Wrong password!",ZipException.Type.WRONG_PASSWORD);
			}
			cipher.updateKeys((byte)(headerByte ^ cipher.decryptByte()));
			if(i+1 != 12)
				headerByte = secHeader[i+1];
		}
	}
	
	@Override
	public int decrypt(byte[] buff, int offset, int len) throws ZipException {
		if(offset < 0 || len < 0) {
			throw new ZipException("one of the input parameters were null in standard decrypt data");
		}
		int i = offset;
		// Bytes are decrypted in place, from offset up to offset+len. A len of 0 changes nothing
		// and returns 0.
		while(i < offset+len) {
			int temp = ((buff[i] & 0xFF) ^ cipher.decryptByte()) & 0xFF;
			cipher.updateKeys((byte)temp);
			buff[i] = (byte)temp;
			i++;
		}
		return len;
	}
}
