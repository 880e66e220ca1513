package cn.solrilin;

import java.util.Objects;

/**
 * host:port, 可带 schema. 例: "localhost:8080", ":8080", "http://localhost:8080"
 */
public class Hp {
    /** 主机, 未指定时为 null */
    public String host;
    /** 端口 */
    public int port;
    /** 协议前缀, 例: "http://"; 未指定时为 null */
    public String schema;

    public Hp() { }
    public Hp(String host, int port) { this.host = host; this.port = port; }


    /**
     * 解析 "host:port", ":port", "http://host:port"
     * @return null: 空字符串
     */
    public static Hp parse(String s) {
        // Trims first; null or blank input gives null, not an exception.
        if (s == null || (s = s.trim()).isEmpty()) return null;
        Hp hp = new Hp();
        int i = s.indexOf("://");
        if (i > 0) { hp.schema = s.substring(0, i + 3); s = s.substring(i + 3); }
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        // The last colon is used, so everything before it becomes the host.
        i = s.lastIndexOf(':');
        try {
            // "8080" gives port 8080 and host null.
            if (i < 0) hp.port = Integer.parseInt(s); // 只有端口
            else {
                // ":8080" also gives a null host.
                hp.host = i == 0 ? null : s.substring(0, i);
                hp.port = Integer.parseInt(s.substring(i + 1));
            }
        } catch (NumberFormatException ex) {
            // A non-numeric port gives IllegalArgumentException; the port range is not checked.
            throw new IllegalArgumentException("Invalid host:port: " + s);
        }
        return hp;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Hp)) return false;
        Hp hp = (Hp) o;
        return port == hp.port && Objects.equals(host, hp.host);
    }

    @Override
    public int hashCode() { return Objects.hash(host, port); }

    @Override
    public String toString() { return (schema == null ? "" : schema) + (host == null ? "" : host) + ":" + port; }
}
