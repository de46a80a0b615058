/*
 * Defines a decryption step that works on a byte range of a buffer and returns a count.
 */
package crypto;

import net.lingala.zip4j.exception.ZipException;

public interface Decrypter {
	public int decrypt(byte[] buff, int offset, int len) throws ZipException;
}
