package com.torsania.util

/**
 * 実行状態
 */
enum class RunState {
    /**
     * 初期化中
     */
    INITIALIZING,

    /**
     * 実行中
     */
    RUNNING,

    /**
     * 一時停止中
     */
    PAUSING,

    /**
     * 終了中
     */
    TERMINATING
}
