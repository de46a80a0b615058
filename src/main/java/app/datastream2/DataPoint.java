/*
 * One float reading with its millisecond timestamp; toString labels it XPoint and prints the value
 * as data.
 */
package app.datastream2;

/**
 * <pre>
 * desp : 数据点
 * </pre>
 */
public final class DataPoint {
    public long time;
    public float value;

    @Override
    public final String toString() {
        return "XPoint{" +
                "time=" + time +
                ", data=" + value +
                '}';
    }
}
