package jp.dorravel.loc.torsania.app.model.server;

import java.util.concurrent.BlockingQueue;

/**
 * ワーカースレッド
 * Takes the runnables from the shared queue one at a time and runs them, until shutdown.
 */
public class WorkerThread extends LoopThread {
	private final BlockingQueue<Runnable> mQueue;

	public WorkerThread(BlockingQueue<Runnable> queue) {
		mQueue = queue;
	}

	@Override
	protected void runParLoop() {
		try {
			mQueue.take().run();
		} catch (InterruptedException e) {
			// interrupted by gracefulShutdown; the loop sees canNextLoop is false
		}
	}

	/**
	 * Stops after the runnable in progress and waits for the thread to end.
	 */
	public void shutdown() {
		gracefulShutdown();
	}
}
