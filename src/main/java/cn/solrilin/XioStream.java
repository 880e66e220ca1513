/*
 * Builds an InputStream with a fixed declared length from sub-streams that can be queued after
 * construction, possibly by another thread. Producers call addStream, which grows the received
 * count and notifies the monitor. Readers call read, which drains the queued sub-streams in order,
 * closing and dropping finished ones. When bytes are still owed but the queue is empty, read
 * blocks on the monitor. The readCnt and received counters, compared with length, decide end of
 * stream and whether more sub-streams are accepted; text, content and transferTo drain everything
 * and then close.
 */
package cn.solrilin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Date;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XioStream extends InputStream {
    protected final static Logger                       log    = LoggerFactory.getLogger(XioStream.class);
    /**
     * Declared total size; reading ends once readCnt reaches it, however much the sub-streams
     * actually hold.
     */
    public final           long                         length;
    /**
     * Bytes promised by queued sub-streams; an InputStream added without len that isn't a
     * ByteArrayInputStream adds nothing here.
     */
    protected              long                         received;
    /**
     * Bytes handed to callers so far; the end and available() calculations rely on it.
     */
    protected              long                         readCnt         = 0;
    /**
     * When set, each read that is not already at end throws it.
     */
    protected              RuntimeException             ex;
    /**
     * A concurrent queue lets producer threads offer sub-streams while a reader iterates and
     * removes.
     */
    protected final        Queue<InputStream>           streams = new ConcurrentLinkedQueue<>();
    protected final        Date                         createTime      = new Date();



    /**
     * 构建一个指定长度的流
     */
    public XioStream(long length) {
        // This constructor rejects zero length, while the byte[] and File constructors accept
        // empty input.
        if (length < 1) throw new IllegalArgumentException("Must need a fix length stream");
        this.length = length;
    }
    public XioStream(byte[] data) {
        this.length = data.length;
        if (length > 0) addStream(new ByteArrayInputStream(data));
    }
    public XioStream(long length, InputStream ... streams) {
        if (length < 1) throw new IllegalArgumentException("Must need a fix length stream");
        this.length = length;
        if (streams != null) {
            for (InputStream stream : streams) {
                addStream(stream);
            }
        }
    }
    public XioStream(File file) throws IOException {
        this.length = file.length();
        // Empty content is already at its end, so no stream is opened for it.
        if (length > 0) addStream(Files.newInputStream(file.toPath()));
    }



    /**
     * {@link #read(byte[], int, int)}
     * @return -1 为 结束标识
     */
    public int read() throws IOException {
        if (isEnd()) return -1;
        byte[] bs = new byte[1];
        read(bs);
        // The mask keeps the result in 0..255, so a data byte of 0xFF is not confused with the -1
        // end marker.
        return bs[0] & 0xFF;
    }


    /**
     * 读取数据, 先到先读
     * @return -1 为 结束标识
     */
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (isEnd()) return -1;
        if (ex != null) throw ex;
        int readed = 0, left;
        // Each sub-read is capped by available(), so no more than length bytes are ever returned.
        // For example, with length 5, one 8-byte sub-stream and a 10-byte request, 5 bytes come
        // back and later reads return -1.
        for (final Iterator<InputStream> it = streams.iterator(); it.hasNext() && readed < len && (left = available()) > 0;) {
            final InputStream is = it.next();
            final int l = is.read(b, off + readed, Math.min((len - readed), left));
            if (l == -1) { //一个子流结束
                // An exhausted sub-stream is closed and removed, so later reads start at the next
                // one.
                is.close();
                it.remove();
            } else {
                readed += l;
                readCnt += l;
            }
        }
        // If fewer than len bytes were read while bytes are still owed, wait while no sub-stream is
        // queued (addStream adds one and notifies), then read the rest. For example, with length 10
        // and 4 bytes queued, reading 10 returns only after 6 more bytes arrive.
        if (readed < len && available() > 0) {
            synchronized (this) {
                try {
                    while (streams.isEmpty()) wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // The recursive call continues at the offset already filled and may block again until
            // the request or length is met.
            readed += read(b, off + readed, len - readed);
        }
        return readed;
    }
    public XioStream addStream(byte[] data) {
        if (data == null) throw new NullPointerException("Param data required");
        if (isEnd()) throw new RuntimeException("Already end");
        // The check only requires at least one unreceived byte; the size of the added data is not
        // compared with what remains.
        if (leftReceived() < 1) throw new RuntimeException("Already full");
        received += data.length;
        streams.offer(new ByteArrayInputStream(data));
        // Wakes a reader waiting in read for the queue to become non-empty.
        synchronized (this) {notify();}
        return this;
    }
    public XioStream addStream(final InputStream stream) {
        return addStream(stream, null);
    }
    public XioStream addStream(final InputStream stream, Long len) {
        if (stream == null) throw new NullPointerException("Param stream required");
        if (isEnd()) throw new RuntimeException("Already end");
        if (leftReceived() < 1) throw new RuntimeException("Already full");
        if (len != null) received += len;
        else {
            // Only a ByteArrayInputStream reports its whole remaining size through available(), so
            // only it is counted without an explicit len.
            if (stream instanceof ByteArrayInputStream) {
                received += ((ByteArrayInputStream) stream).available();
            }
        }
        streams.offer(stream);
        synchronized (this) {notify();}
        return this;
    }
    public XioStream addStream(final XioStream stream) {
        if (stream == null) throw new NullPointerException("Param stream required");
        if (isEnd()) throw new RuntimeException("Already end");
        if (leftReceived() < 1) throw new RuntimeException("Already full");
        // Counts the nested stream's declared length, not what it has received so far.
        received += stream.length;
        streams.offer(stream);
        synchronized (this) {notify();}
        return this;
    }

    @Override
    public int available() {
        // Returns bytes still owed up to length, not bytes already buffered, truncated to int.
        return (int) (length - readCnt);
    }

    @Override
    public void reset() throws IOException {
        // Only sub-streams still queued are reset; ones removed at their end are not, so only
        // readCnt goes back to zero for them.
        for (InputStream stream : streams) {
            stream.reset();
        }
        readCnt = 0;
    }

    @Override
    public void close() {
        // Polls until the queue is empty so each sub-stream is closed and removed once; close
        // failures are logged rather than thrown.
        for (;;) {
            InputStream is = streams.poll();
            if (is == null) break;
            try {
                is.close();
            } catch (IOException e) {
                log.error("", e);
            }
        }
    }

    /**
     * 对流内容格式化
     */
    public String text(Charset charset) throws IOException {
        if (length > 0) {
            // One read fills the whole buffer, because read waits until the request or length is
            // satisfied.
            byte[] buf = new byte[(int) length];
            read(buf);
            close();
            return new String(buf, charset == null ? Charset.defaultCharset() : charset);
        }
        return null;
    }
    public String text() throws IOException {
        return text(Charset.defaultCharset());
    }


    /**
     * 转文件到指定处.  <p>
     * 读并写到目标
     * @return 文件
     * @throws IOException 读写异常
     */
    public File transferTo(File target, int bufSize) throws IOException {
        if (target == null) throw new IllegalArgumentException("Param target required");
        // Missing parent directories are created first, so opening the output cannot fail for lack
        // of them.
        target.getAbsoluteFile().getParentFile().mkdirs();
        if (!target.exists()) target.createNewFile();
        if (length > 0) {
            try (OutputStream fos = Files.newOutputStream(target.toPath())) { //写到文件
                for (byte[] bs = new byte[bufSize]; ; ) {
                    // Loops until read returns -1, which happens once readCnt reaches length.
                    int l = read(bs);
                    if (l == -1) break;
                    fos.write(bs, 0, l);
                }
            }
            // The source is closed after the target file has been flushed and closed by the try
            // block.
            close();
        }
        return target;
    }
    public File transferTo(File target) throws IOException {
        return transferTo(target, 1024 * 5);
    }

    /**
     * 读取full内容
     */
    public byte[] content() throws IOException {
        if (length > 0) {
            byte[] buf = new byte[(int) length];
            read(buf);
            close();
            return buf;
        }
        return null;
    }

    public boolean isEnd() {
        return readCnt >= length;
    }

    /**
     * 剩余接收长度
     */
    public long leftReceived() {
        return length - received;
    }

    public long getReadCnt() {
        return readCnt;
    }

    /**
     * 剩余读取的长度
     */
    public long getLeftRead() {
        // Received but unread bytes, which can be negative when sub-streams were added without a
        // known length.
        return received - readCnt;
    }

    public long getReceived() {
        return received;
    }
}
