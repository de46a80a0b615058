package app.datastream2;

/**
 * <pre>
 * desp : 显示模式
 * </pre>
 */

public enum ShowMode {
    /**
     * 默认
     */
    SHOW_DEFAULT,

    /**
     * 选择数据流
     */
    SHOW_SELECT,

    /**
     * 线性
     */
    SHOW_LINE,

    /**
     * 缩放
     */
    SHOW_ZOOM,

    /**
     * 返回前一个
     */
    SHOW_PREV
}
