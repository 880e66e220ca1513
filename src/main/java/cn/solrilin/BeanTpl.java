package cn.solrilin;

import java.beans.Introspector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * bean 模板: 日志, 所属 App, 以 key() 为前缀的属性
 */
public class BeanTpl implements IAttr {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected App app;


    /**
     * 属性前缀. 默认: 类名首字母小写 (java.beans 规则: XNet 保持 XNet)
     */
    @Override
    public String key() { return Introspector.decapitalize(getClass().getSimpleName()); }


    @Override
    public Object getAttr(String k) {
        Ref<Object> ref = app.env().get(key() + "." + k);
        return ref == null ? null : ref.value();
    }


    /**
     * 异步执行
     */
    protected void async(Runnable fn) { app.exec().execute(fn); }


    /**
     * 设置属性
     */
    public BeanTpl setAttr(String k, Object v) { ref(k).value(v); return this; }


    /**
     * 属性引用, 不存在则创建
     */
    public Ref<Object> ref(String k) { return app.env().computeIfAbsent(key() + "." + k, s -> new Ref<>()); }
}
