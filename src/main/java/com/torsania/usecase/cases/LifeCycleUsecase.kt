/*
 * Moves the app through its run states in ServiceLocator.systemState, with every method launching
 * a coroutine on GlobalScope and returning its Job at once, so calls from different methods may
 * finish in any order. initApp sets INITIALIZING, then fetches the current environment and the
 * environment list, stores them in environmentState, and stores the account for the device hash in
 * accountState. resumeApp sets RUNNING before loading sound config, and panicApp records the error
 * without changing the run state.
 */
package com.torsania.usecase.cases

import com.torsania.controller.AccountService
import com.torsania.controller.EnvironmentService
import com.torsania.di.ServiceLocator
import com.torsania.security.DeviceFingerprint
import com.torsania.data.entity.AccountEntity
import com.torsania.data.entity.EnvironmentEntity
import com.torsania.util.RunState
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * アプリのライフサイクルに関する状態制御を行うクラス
 */
class LifeCycleUsecase() {

    /**
     * アプリを初期化する
     * ライフサイクル（初期化中）の変更、各種必要なデータを準備する
     */
    fun initApp() = GlobalScope.launch{
        // ライフサイクルを初期化中に
        ServiceLocator.systemState.setRunState(RunState.INITIALIZING)

        val es = EnvironmentService()
        // 環境を取得
        // 併せて環境データも
        val currentEnv: Deferred<EnvironmentEntity?> = async { es.fetchEnvironment() }
        // Both fetches start before either is awaited, so they run at the same time.
        val allEnvs: Deferred<List<EnvironmentEntity>> = async { es.fetchEnvironments() }

        // 環境一覧を登録
        ServiceLocator.environmentState.setEnvs(allEnvs.await())
        // 環境を登録
        var env = currentEnv.await() // 現在の環境を取得
        // With no current environment, the first listed one is used; an empty list makes first()
        // throw, and the account step is never reached.
        if (env == null) { // 環境がnullなら
            env = allEnvs.await().first() // 一番目の環境を使う
        }
        ServiceLocator.environmentState.setEnv(env)

        // ハッシュを取得
        val deviceHash = DeviceFingerprint.getDeviceHash()

        // アカウントを取得、ない場合は空のアカウントを使う
        val accountService = AccountService()
        // A null result is replaced with an account built from the device hash, with the other two
        // fields empty, so accountState never receives null from here.
        val account = accountService.fetchAccount(deviceHash)
        // アカウントをセット
        ServiceLocator.accountState.setAccount(account ?: AccountEntity("", deviceHash, ""))

    }

    /**
     * アプリを一時停止する
     * ライフサイクルを停止中に
     */
    fun pauseApp() = GlobalScope.launch {
        ServiceLocator.systemState.setRunState(RunState.PAUSING)
    }

    /**
     * \u30a2\u30d7\u30ea\u3092\u518d\u958b\u3059\u308b
     * \u30e9\u30a4\u30d5\u30b5\u30a4\u30af\u30eb\uff08\u4f5c\u52d5\u4e2d\uff09\u306e\u5909\u66f4\u3001\u5404\u7a2e\u5fc5\u8981\u306a\u30c7\u30fc\u30bf\u3092\u8aad\u307f\u8fbc\u3080
     */
    fun resumeApp() = GlobalScope.launch {
        ServiceLocator.systemState.setRunState(RunState.RUNNING)

        // 対象マスターデータを取得
        MediaConfigUsecase().loadSoundConfig()
    }

    /**
     * \u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3059\u308b
     */
    fun terminateApp() = GlobalScope.launch {
        ServiceLocator.systemState.setRunState(RunState.TERMINATING)
    }

    /**
     * \u30a2\u30d7\u30ea\u3092\u505c\u6b62\u3059\u308b
     */
    fun panicApp(error: Exception) = GlobalScope.launch {
         // エラーをセット
        ServiceLocator.systemState.setError(error)
    }
}
