package cn.solrilin;

/**
 * 协议接口
 */
public interface Protocol extends AutoCloseable {

    /**
     * 释放资源
     */
    @Override
    void close();

    /**
     * 协议解码器
     * @param session 会话
     * @return 解码器
     */
    IParser decoder(XioSession session);
}
