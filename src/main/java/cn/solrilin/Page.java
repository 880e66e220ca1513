/*
 * Holds one page of query results: page number starting at 1, page size, total row count and the
 * rows added so far.
 */
package cn.solrilin;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页数据
 * @param <E> 元素类型
 */
public class Page<E> {
    /** 页码, 从1开始 */
    final int pageNo;
    /** 每页条数 */
    final int limit;
    /** 总条数 */
    long total;
    /**
     * getList returns this mutable list itself.
     */
    final List<E> list = new ArrayList<>();

    public Page(int pageNo, int limit) { this.pageNo = pageNo; this.limit = limit; }

    public Page<E> add(E e) { list.add(e); return this; }

    public Page<E> setTotal(long total) { this.total = total; return this; }

    public int getPageNo() { return pageNo; }
    public int getLimit() { return limit; }
    public long getTotal() { return total; }
    public List<E> getList() { return list; }
}
