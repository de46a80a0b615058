package zip;

import app.storage.CachedDbAccess;
import zip.aes.AesKeyStrength;
import zip.aes.AesVersion;
import zip.aes.CompressionMethod;
import zip.header.HeaderType;

/**
 * The fields start at AES version two, 256-bit key strength and deflate compression.
 */
public final class AesExtraField extends CachedDbAccess {
  public AesVersion aesVersion = AesVersion.TWO;
  public AesKeyStrength keyStrength = AesKeyStrength.KEY_STRENGTH_256;
  public CompressionMethod compressionMethod = CompressionMethod.DEFLATE;

  public AesExtraField() {
    super(2);
    store = HeaderType.AES_EXTRA_DATA_RECORD;
  }
}
