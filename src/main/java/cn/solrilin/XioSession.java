/*
 * Serves one accepted asynchronous socket connection. It registers itself in server.connections,
 * then reads repeatedly into a lazily allocated buffer sized by "receiveBufferSize" (default 512
 * KiB). Bytes go to an HTTP request parser, and after a completed request with a protocol set, to
 * that protocol's decoder. Writes are queued; the writing flag keeps one channel.write in flight,
 * and each finished buffer triggers the next. close waits up to "closeWaitLimit" ms for the queue
 * to drain, then shuts the channel down once and deregisters.
 */
package cn.solrilin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端连接
 */
public class XioSession implements AutoCloseable {
    final static Logger log = LoggerFactory.getLogger(XioSession.class);
    // 对方发起的连接
    final AsynchronousSocketChannel channel;
    final XNet server;
    XRequest request;
    Protocol protocol;
    /**
     * Refreshed on each read that returns data and on each write call.
     */
    long lastUsed = System.currentTimeMillis();

    final AtomicBoolean closed = new AtomicBoolean(false);
    final AtomicBoolean writing = new AtomicBoolean(false);
    final Queue<ByteBuffer> waiting = new ConcurrentLinkedQueue<>();

    final Lazier<ByteBuffer> _buf = new Lazier<>(() -> ByteBuffer.allocate(XioSession.this.server.getInteger("receiveBufferSize", 512 * 1024)));


    XioSession(AsynchronousSocketChannel channel, XNet server) {
        if (channel == null) throw new IllegalArgumentException("Param channel required");
        if (server == null) throw new IllegalArgumentException("Param server required");
        this.channel = channel;
        this.server = server;
        server.connections.offer(this);
    }


    @Override
    public void close() {
        long perWait = 50L; // 每次等待50ms
        long waitLimit = server.getLong("closeWaitLimit", 2000L); // 最多等待关闭 毫秒数
        // With the defaults, this waits at most 40 rounds of 50 ms; an interrupt is logged and the
        // wait continues.
        for (long waitCount = 0; waitCount < waitLimit; waitCount += perWait) {
            // 等待直到 写队列中没有数据为止
            if (!writing.get() && waiting.isEmpty()) break;
            // 等待关闭
            try { Thread.sleep(perWait); } catch (InterruptedException e) { log.error("", e); }
        }
        // The flag makes shutdown, deregistration and doClose run once, even when read and write
        // failures both call close.
        if (closed.compareAndSet(false, true)) {
            try { channel.shutdownOutput(); } catch (Exception ex) { }
            try { channel.shutdownInput(); } catch (Exception ex) { }
            try { channel.close(); } catch (Exception ex) { }
            _buf.clear();
            server.connections.remove(this);
            doClose(this);
        }
    }


    /**
     * Empty hook, called once after the channel is closed and deregistered.
     */
    void doClose(XioSession session) { }


    final CompletionHandler<Integer, ByteBuffer> readHandler = new CompletionHandler<Integer, ByteBuffer>() {
        @Override
        public void completed(Integer count, ByteBuffer buf) {
            if (count > 0) {
                lastUsed = System.currentTimeMillis(); // 最后一次使用 进行读操作的时间
                // flip exposes the received bytes to the parser; compact keeps any unconsumed
                // bytes at the front so a partial message continues with the next read.
                buf.flip();
                doRead(buf);
                buf.compact();
                read(); // 重新触发读
            } else {
                // On end of stream or a zero count with the channel still open, no new read is
                // issued, so reading stops.
                if (!channel.isOpen()) close(); // 客户端正常已经关闭不需要返回错误信息
            }
        }

        @Override
        public void failed(Throwable ex, ByteBuffer buf) {
            if (!(ex instanceof ClosedChannelException)) log.error(ex.getClass().getSimpleName() + " " + getRemoteAddress() + " ->" + getLocalAddress(), ex);
            close();
        }
    };


    /** 写操作回调 */
    final CompletionHandler<Integer, ByteBuffer> writeHandler = new CompletionHandler<Integer, ByteBuffer>() {
        @Override
        public void completed(Integer result, ByteBuffer buf) {
            if(buf.hasRemaining()) {
                // 连接还是打开的就继续发射数据
                if (!closed.get()) channel.write(buf, buf, writeHandler);
            }
            else {
                writing.set(false);
                // Only after a buffer is fully sent is the flag cleared and the next queued buffer
                // started.
                trigger();
            }
        }

        @Override
        public void failed(Throwable ex, ByteBuffer buf) {
            if (!(ex instanceof ClosedChannelException)) log.error(ex.getClass().getName() + " " + getRemoteAddress() + " ->" + getLocalAddress(), ex);
            // Nothing more can be written, so close does not wait for this write or the queued ones.
            waiting.clear();
            writing.set(false);
            close();
        }
    };


    /**
     * 触发写数据到远程
     */
    public void write(ByteBuffer buf) {
        if (closed.get() || buf == null) return;
        lastUsed = System.currentTimeMillis(); // 最后一次使用 进行写操作的时间
        waiting.offer(buf);
        trigger();
    }


    /**
     * 发送写操作
     */
    void trigger() {
        if (closed.get() || waiting.isEmpty()) return;
        // compareAndSet keeps at most one write pending, because AsynchronousSocketChannel throws
        // WritePendingException on a second one.
        if (!writing.compareAndSet(false, true)) return; // 有线程正在写

        ByteBuffer buf = waiting.poll();
        // poll can return null if the queue was cleared after the check, so the flag is released
        // again.
        if (buf != null) channel.write(buf, buf, writeHandler); // 写入
        else writing.set(false);
    }


    /**
     * 读准备
     */
    void read() {
        if (closed.get()) return;
        if (!channel.isOpen()) close();
        else channel.read(_buf.get(), _buf.get(), readHandler);
    }


    /**
     * 解析包
     */
    void doRead(ByteBuffer buf) {
        // The first read creates a request. Once a request is complete and a protocol is set, all
        // later bytes go to the protocol decoder. Without a protocol, a new request is started for
        // the next HTTP message.
        if (request == null) {
            request = new XRequest(this);
        }
        else {
            if (request.parser.complete) {
                if (protocol != null) {
                    try { protocol.decoder(this).parse(buf); }
                    catch (Exception e) {
                        log.error("{} decode error. from: {}", request.getUpgrade(), getRemoteAddress(), e);
                        close();
                    }
                    return;
                }
                request = new XRequest(this);
            }
        }
        try {
            request.parser.parse(buf); // 解析http 协议
        } catch (Throwable ex) {
            log.error("Http parse error. from: {}", getRemoteAddress(), ex);
            close();
            return;
        }

        if (request.parser.complete) {
            server.receive(request);
        }
    }


    public String getRemoteAddress() {
        // Logs the error and returns null if the channel cannot report its address.
        try { return channel.getRemoteAddress().toString(); } catch (IOException e) { log.error("", e); }
        return null;
    }


    public String getLocalAddress() {
        try { return channel.getLocalAddress().toString(); } catch (IOException e) { log.error("", e); }
        return null;
    }


    @Override
    public String toString() { return XioSession.class.getSimpleName() + "@" + Integer.toHexString(hashCode()) + "[" + channel + "]"; }
}
