/*
 * Base thread that calls onStart, then runParLoop repeatedly while the volatile canNextLoop is
 * true, then onStop. A RuntimeException from one pass is printed and the loop goes on, so only
 * clearing canNextLoop ends it. gracefulShutdown clears the flag, runs onShutdown, interrupts the
 * thread and waits for it to finish.
 */
package jp.dorravel.loc.torsania.app.model.server;

/**
 * 抽象処理ループスレッド
 *
 */
public abstract class LoopThread extends Thread {
	//----------------------------------------------------------------
	//
	// 内部変数群
	//
	//----------------------------------------------------------------
	protected volatile boolean canNextLoop = true;	//次のループへ進むかどうか
	/**
	 * Set false when run begins and true after onStop, so gracefulShutdown does nothing once the
	 * thread has finished.
	 */
	private volatile boolean isStoped;		//処理が停止したかどうか

	//----------------------------------------------------------------
	// スレッド実行処理
	//----------------------------------------------------------------
	/**
	 * スレッド処理
	 */
	@Override
	public void run() {
		isStoped = false;

		// 開始
		onStart();
		while (canNextLoop) {
			try {
				// ループ処理
				runParLoop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		// 終了
		onStop();
		isStoped = true;
	}

	//----------------------------------------------------------------
	// 実装抽象クラス
	//----------------------------------------------------------------
	/**
	 * スレッド処理開始
	 */
	protected void onStart() {
	}

	/**
	 * スレッド処理停止
	 */
	protected void onStop() {
	}

	/**
	 * シャットダウン処理
	 */
	protected void onShutdown() {
	}

	/**
	 * ループ処理
	 */
	protected abstract void runParLoop();

	//----------------------------------------------------------------
	// パブリックメソッド
	//----------------------------------------------------------------

	/**
	 * スレッドを終了させる
	 */
	public synchronized void gracefulShutdown() {
		// interrupt() wakes a pass blocked in sleep or wait; join then waits until onStop has run.
		// If the caller is interrupted while waiting, the wait ends and the trace is printed.
		if (!isStoped) {
			//次のループに処理を移さない様にする
			canNextLoop = false;
			//シャットダウン処理
			onShutdown();
			//スレッドに割り込む
			interrupt();
			try {
				//スレッドが終わるまで待機
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
