package app.bluetooth;

/**
 * 通讯方式
 * BLE
 * 普通
 */
public enum TransportType {
    BLE,
    NORMAL
}
