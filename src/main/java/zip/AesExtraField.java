/*
 * Header model for the AES extra data record of a zip entry, defaulting to AES version two,
 * 256-bit key strength and deflate compression.
 */
package zip;

import net.lingala.zip4j.model.enums.AesKeyStrength;
import zip.aes.AesVersion;
import zip.aes.CompressionMethod;
import net.lingala.zip4j.headers.HeaderSignature;

public final class AesExtraField extends ZipHeader {
  public AesVersion aesVersion = AesVersion.TWO;
  public AesKeyStrength keyStrength = AesKeyStrength.KEY_STRENGTH_256;
  public CompressionMethod compressionMethod = CompressionMethod.DEFLATE;

  public AesExtraField() {
    store = HeaderSignature.AES_EXTRA_DATA_RECORD;
  }
}
