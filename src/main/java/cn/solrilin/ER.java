package cn.solrilin;

/**
 * 事件结束器: 带此参数的 void 监听器执行完后事件不自动结束, 由它调用 end 结束
 */
public class ER {
    final EC ec;
    final Listener listener;

    ER(EC ec, Listener listener) { this.ec = ec; this.listener = listener; }

    /**
     * 以 result 结束当前监听器, 事件继续往后执行
     */
    public void end(Object result) { ec.ep.resume(ec, listener, result); }
}
