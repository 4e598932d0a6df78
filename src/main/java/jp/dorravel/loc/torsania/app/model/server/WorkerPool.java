/*
 * A fixed set of worker threads that share one bounded queue of Runnable tasks. The constructor
 * creates threadPoolSize WorkerThread objects, all bound to the same ArrayBlockingQueue, but does
 * not start them. start() starts them, addQueue() hands them work, and stop() calls shutdown on
 * each; finalize also calls stop.
 */
package jp.dorravel.loc.torsania.app.model.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class WorkerPool {
  private final List<WorkerThread> mWorkerList;
  private final BlockingQueue<Runnable> mBlockingQueue;

  public WorkerPool(int threadPoolSize, int blockingQueueSize) {
    this(threadPoolSize, blockingQueueSize, Thread.NORM_PRIORITY);
  }
  @SuppressWarnings("WeakerAccess")
  public WorkerPool(int threadPoolSize, int blockingQueueSize, int priority) {
    mWorkerList = new ArrayList<>(threadPoolSize);
    mBlockingQueue = new ArrayBlockingQueue<>(blockingQueueSize);
    // Spawn workerChildThreads (WorkerThread objects); they are started by start()
    for (int i = 0; i < threadPoolSize; i++) {
      WorkerThread wt = new WorkerThread(mBlockingQueue);
      wt.setPriority(priority);
      mWorkerList.add(i, wt);
    }

  }

  public void start() {
    for (WorkerThread wt : mWorkerList) {
      wt.start();
    }
  }

  /**
   * Uses add, which throws IllegalStateException instead of blocking when the queue already holds
   * blockingQueueSize tasks.
   */
  public boolean addQueue(Runnable runnable) {
    return mBlockingQueue.add(runnable);
  }

  public void stop() {
    for (WorkerThread wt : mWorkerList) {
      wt.shutdown();
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      super.finalize();
    } finally {
      destruction();
    }
  }

  private void destruction() {
    stop();
  }
}
