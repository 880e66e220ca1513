/*
 * Serves one WebSocket connection. A Decoder reads client frames from the session's buffers,
 * unmasks them, joins fragments and hands each complete text or binary message to deliver. deliver
 * passes the message to the registered WsListener, or holds it in pending until listen is called.
 * Outgoing frames are written unmasked by write, and the closing handshake goes through close. The
 * closed flag is shared by all of these: once it is set, parsing stops, send and pong replies are
 * skipped, and close does its work only the first time.
 */
package cn.solrilin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * websocket 协议 (RFC 6455 服务端)
 */
public class WebSocket implements Protocol {
    static final Logger log = LoggerFactory.getLogger(WebSocket.class);
    /**
     * 单个消息最大字节数
     */
    static final int MAX_MESSAGE = 16 * 1024 * 1024;
    final XRequest request;
    final XioSession session;
    final Decoder decoder = new Decoder();
    /**
     * compareAndSet in close flips this once, so the close frame, session close and onClose happen
     * at most once even if the decoder and a caller close at the same time.
     */
    final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Volatile because close reads it without taking the lock that listen and deliver use.
     */
    volatile WsListener listener;
    /**
     * 监听器注册前收到的消息
     */
    final List<Object> pending = new ArrayList<>();


    public WebSocket(XRequest request) {
        this.request = request;
        this.session = request.ioSession();
    }


    @Override
    public IParser decoder(XioSession session) { return decoder; }


    /**
     * 注册监听器
     */
    public WebSocket listen(WsListener listener) {
        // Shares the lock with deliver, so no message can be added to pending after the flush and
        // be left behind, and queued messages reach the listener in arrival order.
        synchronized (this) {
            this.listener = listener;
            if (listener != null) {
                for (Object msg : pending) dispatch(listener, msg);
                pending.clear();
            }
        }
        return this;
    }


    /**
     * 发送文本消息
     */
    public WebSocket send(String msg) {
        // Opcode 0x1 marks a text frame; null or post-close messages are dropped silently.
        if (msg != null && !closed.get()) write(0x1, msg.getBytes(StandardCharsets.UTF_8));
        return this;
    }


    /**
     * 发送关闭帧(1000), 关闭连接
     */
    @Override
    public void close() { close(new byte[]{0x03, (byte) 0xE8}); }


    /**
     * payload is the close frame body, whose first two bytes are the big-endian status code, e.g.
     * {0x03, 0xE8} is 1000.
     */
    void close(byte[] payload) {
        if (!closed.compareAndSet(false, true)) return;
        write(0x8, payload);
        session.close();
        // onClose runs after the session is closed, and its exceptions are logged rather than
        // thrown back into the decoder or caller.
        WsListener l = listener;
        if (l != null) {
            try { l.onClose(this); } catch (Exception ex) { log.error("WebSocket onClose error", ex); }
        }
    }


    /**
     * 写一个不带掩码的帧
     */
    void write(int opcode, byte[] payload) {
        int len = payload.length;
        // Header size follows the payload length: 200 bytes needs 2 + 2 length bytes, so the
        // buffer is 204; 70000 bytes needs 2 + 8.
        ByteBuffer buf = ByteBuffer.allocate(len + (len < 126 ? 2 : len <= 0xFFFF ? 4 : 10));
        // 0x80 is the FIN bit, so every outgoing message is a single unfragmented frame.
        buf.put((byte) (0x80 | opcode));
        if (len < 126) buf.put((byte) len);
        else if (len <= 0xFFFF) buf.put((byte) 126).putShort((short) len);
        else buf.put((byte) 127).putLong(len);
        // flip resets position to 0 so the session writes the whole frame.
        buf.put(payload).flip();
        session.write(buf);
    }


    /**
     * 分发一个完整消息: String 或 byte[]
     */
    void deliver(Object msg) {
        WsListener l;
        synchronized (this) {
            l = listener;
            // Messages that arrive before listen are queued under the lock; dispatch runs outside
            // it so a slow listener does not block listen.
            if (l == null) { pending.add(msg); return; }
        }
        dispatch(l, msg);
    }


    void dispatch(WsListener l, Object msg) {
        try {
            if (msg instanceof String) l.onText((String) msg);
            else l.onBinary((byte[]) msg);
        } catch (Exception ex) {
            // Listener exceptions are only logged, so a failing handler never stops frame parsing.
            log.error("WebSocket listener error. from: {}", session.getRemoteAddress(), ex);
        }
    }


    /**
     * 客户端帧解码, 不完整的帧头留在 buf 里, 帧体可跨多次读取
     */
    class Decoder implements IParser {
        // 当前帧
        boolean fin;
        /**
         * payload null means the decoder is waiting for a header; got counts body bytes filled so
         * far.
         */
        int opcode;
        byte[] mask, payload;
        int got;
        // 分片消息
        int msgOpcode;
        /**
         * Collects fragment bodies until a FIN frame; msgOpcode keeps the opcode of the frame that
         * began the message.
         */
        final ByteArrayOutputStream fragments = new ByteArrayOutputStream();

        @Override
        public void parse(ByteBuffer buf) {
            // Loops so one buffer holding several frames is fully consumed; stops as soon as a
            // frame causes a close.
            while (!closed.get()) {
                if (payload == null && !header(buf)) return;
                int n = Math.min(buf.remaining(), payload.length - got);
                buf.get(payload, got, n);
                got += n;
                // Partial body: keep payload and got so the next parse call continues filling it.
                if (got < payload.length) return;
                byte[] data = payload;
                // Unmasking XORs byte i with mask[i % 4].
                if (mask != null) for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
                // Reset before frame runs so the next loop pass reads a fresh header.
                payload = null; got = 0;
                frame(data);
            }
        }

        /**
         * 解析帧头, 不完整返回 false (不消费)
         */
        boolean header(ByteBuffer buf) {
            // Peeks with absolute gets so an incomplete header consumes nothing and stays in buf
            // for the next read.
            if (buf.remaining() < 2) return false;
            int p = buf.position();
            int b0 = buf.get(p) & 0xFF, b1 = buf.get(p + 1) & 0xFF;
            int l7 = b1 & 0x7F;
            boolean masked = (b1 & 0x80) != 0;
            // Example: b1 = 0xFE means masked with l7 126, so 2 + 2 + 4 = 8 bytes must be present.
            if (buf.remaining() < 2 + (l7 == 126 ? 2 : l7 == 127 ? 8 : 0) + (masked ? 4 : 0)) return false;
            buf.position(p + 2);
            // A 127-length whose top bit is set reads as negative and is rejected below.
            long len = l7 == 126 ? buf.getShort() & 0xFFFF : l7 == 127 ? buf.getLong() : l7;
            // Returning false after close makes parse return; the closed flag then stops any
            // further parsing.
            if (!masked) { close(new byte[]{0x03, (byte) 0xEA}); return false; } // 1002: 客户端帧必须有掩码
            if (len < 0 || len > MAX_MESSAGE) { close(new byte[]{0x03, (byte) 0xF1}); return false; } // 1009
            mask = new byte[4];
            buf.get(mask);
            fin = (b0 & 0x80) != 0;
            opcode = b0 & 0x0F;
            // The int cast is lossless because len was checked against MAX_MESSAGE.
            payload = new byte[(int) len];
            got = 0;
            return true;
        }

        void frame(byte[] data) {
            switch (opcode) {
                // Echoes only the client's status code, dropping any reason text; a body shorter
                // than 2 bytes gives an empty close frame.
                case 0x8: close(data.length >= 2 ? Arrays.copyOf(data, 2) : new byte[0]); break; // 回应关闭
                case 0x9: if (!closed.get()) write(0xA, data); break; // ping -> pong
                case 0xA: break; // pong
                case 0x0: case 0x1: case 0x2:
                    // A new text or binary frame starts a message and discards any unfinished
                    // fragments.
                    if (opcode != 0) { msgOpcode = opcode; fragments.reset(); }
                    if (opcode != 0 && fin) { message(msgOpcode, data); break; }
                    // The size limit applies to the joined message, not just to each frame.
                    if (fragments.size() + data.length > MAX_MESSAGE) { close(new byte[]{0x03, (byte) 0xF1}); break; }
                    fragments.write(data, 0, data.length);
                    if (fin) {
                        byte[] msg = fragments.toByteArray();
                        fragments.reset();
                        message(msgOpcode, msg);
                    }
                    break;
                default: close(new byte[]{0x03, (byte) 0xEA}); // 1002 未知操作码
            }
        }

        void message(int op, byte[] data) {
            // Opcode 1 becomes a UTF-8 String; any other opcode is delivered as raw bytes.
            deliver(op == 0x1 ? new String(data, StandardCharsets.UTF_8) : data);
        }
    }


    @Override
    public String toString() { return "WebSocket[" + session + "]"; }
}
