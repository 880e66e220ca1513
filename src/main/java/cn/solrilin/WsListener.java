package cn.solrilin;

/**
 * websocket 监听器
 */
public interface WsListener {
    /**
     * 连接关闭
     */
    default void onClose(WebSocket ws) { }
    /**
     * 接收到文本
     */
    default void onText(String msg) { }
    /**
     * 接收到二进制
     */
    default void onBinary(byte[] msg) { }
}
