/*
 * Mutable holder whose volatile value lets other threads see updates through the same Ref.
 */
package cn.solrilin;

/**
 * 值引用
 */
public class Ref<T> {
    volatile T value;

    public Ref() { }
    public Ref(T value) { this.value = value; }

    public T value() { return value; }

    public Ref<T> value(T value) { this.value = value; return this; }

    @Override
    public String toString() { return String.valueOf(value); }
}
