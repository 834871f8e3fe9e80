// Stand-in for the juno library's Task: its background work with callbacks on the Swing event thread.
package juno.concurrent;

import java.awt.EventQueue;
import java.util.function.Consumer;

import juno.http.cache.CacheInterceptor;

/** Work that runs only on {@link #sync()} or {@link #async}. */
public abstract class Task<V> {
    protected CacheInterceptor interceptor;

    /** Runs the work on the calling thread. */
    public abstract V sync() throws Exception;

    /** Runs the work on a background thread; exactly one callback then runs on the Swing event thread. */
    public void async(Consumer<V> onResult, Consumer<Exception> onError) {
        Thread thread = new Thread(() -> {
            try {
                V result = sync();
                EventQueue.invokeLater(() -> onResult.accept(result));
            } catch (Throwable t) {
                Exception e = t instanceof Exception ? (Exception) t : new Exception(t);
                EventQueue.invokeLater(() -> onError.accept(e));
            }
        }, "Task");
        thread.setDaemon(true);
        thread.start();
    }

    /** Used by HTTP tasks: answers from the cache while it is fresh. */
    public Task<V> setInterceptor(CacheInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }
}
