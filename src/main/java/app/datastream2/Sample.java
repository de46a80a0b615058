/*
 * A timestamp paired with an integer value; create builds one from both in a single call.
 */
package app.datastream2;

/**
 * <pre>
 * desp : 数据采样
 * </pre>
 */

public final class Sample {
    public long time;
    public int value;

    public static Sample create(long timestamp, int value) {
        Sample sample = new Sample();
        sample.value = value;
        sample.time = timestamp;
        return sample;
    }
}
