package cn.solrilin;

/**
 * 接口返回结果
 * @param <T> 数据类型
 */
public class R<T> {
    boolean success;
    String msg;
    T data;
    /** 请求id */
    String id;


    public static <T> R<T> ok() { R<T> r = new R<>(); r.success = true; return r; }

    public static <T> R<T> ok(T data) { R<T> r = ok(); r.data = data; return r; }

    public static <T> R<T> fail(String msg) { R<T> r = new R<>(); r.msg = msg; return r; }


    public R<T> id(String id) { this.id = id; return this; }

    public boolean isSuccess() { return success; }
    public String getMsg() { return msg; }
    public T getData() { return data; }
    public String getId() { return id; }
}
