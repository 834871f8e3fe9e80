// Stand-in for the juno library's AsyncTask: its task that runs a Callable.
package juno.concurrent;

import java.util.concurrent.Callable;

public class AsyncTask<V> extends Task<V> {
    private final Callable<V> work;

    public AsyncTask(Callable<V> work) {this.work = work;}

    @Override
    public V sync() throws Exception {return work.call();}
}
