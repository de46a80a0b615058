package crypto;

import crypto.error.CryptoException;

public interface Decrypter {
	public int decrypt(byte[] buff, int offset, int len) throws CryptoException;
}
