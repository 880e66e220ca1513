package cn.solrilin;

import java.nio.ByteBuffer;

/**
 * 字节解析器: buf 为读模式, 未消费(position 未前移)的字节留到下次读取
 */
public interface IParser {
    void parse(ByteBuffer buf);
}
