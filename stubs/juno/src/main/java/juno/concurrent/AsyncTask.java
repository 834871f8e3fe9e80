// Stand-in for the juno library's AsyncTask (juno is not served by any registry here).
package juno.concurrent;

import java.util.concurrent.Callable;

public class AsyncTask<V> extends Task<V> {
    private final Callable<V> work;

    public AsyncTask(Callable<V> work) {this.work = work;}

    @Override
    public V sync() throws Exception {return work.call();}
}
