/*
 * Holds objects of type T in a shared, thread-safe unbounded queue.
 */
package cn.solrilin;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class OPool<T> {
    final Queue<T> data = new ConcurrentLinkedQueue<>();
}
