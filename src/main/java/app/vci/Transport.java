package app.vci;

/**
 * Represents a pipe-like communication channel where data is pushed from both sides of the pipes.
 */
public abstract class Transport {

  /**
   * Opens and initializes the device.
   *
   * @param params configuration string used to set the appropriate device (including custom
   *               options).
   * @return true if the device could be opened normally.
   */
  public abstract boolean open(String params);

  /**
   * Terminates connection with the device.
   */
  public abstract void close();

  /**
   * Returns true if the device is connection is established.
   */
  public abstract boolean isConnected();

  /**
   * Reads data from the transport.
   *
   * @param buffer    data will be stored into buffer.
   * @param numBytes  data must be has enough length for numBytes.
   * @param timeoutMs timeout in milliseconds
   * @return actual read bytes.
   */
  public abstract int readBlock(byte[] buffer, int numBytes, int timeoutMs);

  /**
   * Reads data from the transport.
   *
   * @param buffer must has enough length(what you care).
   * @return actual read bytes.
   */
  public abstract int read(byte[] buffer);

  /**
   * Writes data to the device
   *
   * @param bufferToWrite data to write.
   * @return true if all data written.
   */
  public abstract boolean write(byte[] bufferToWrite);

}
