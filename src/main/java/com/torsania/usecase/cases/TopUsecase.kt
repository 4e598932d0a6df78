/*
 * Runs the title screen's startup and the three ways into the game, each as a coroutine launched
 * in GlobalScope and returned as a Job. begin and startGame first put the access token from
 * TwitterConnectionController into ServiceLocator state. The account paths then store the
 * resulting account there and enable the system state. Top images are synced by deleting stored
 * files absent from the fetched list, downloading the fetched ones and saving that list, which
 * loadDynamicTopImagePath later reads.
 */
package com.torsania.usecase.cases

import com.torsania.controller.AccountService
import com.torsania.controller.AppInfoService
import com.torsania.controller.TopImageController
import com.torsania.controller.TwitterConnectionController
import com.torsania.di.ServiceLocator
import com.torsania.data.entity.AccountEntity
import com.torsania.security.DeviceFingerprint
import com.torsania.security.PlatformSignature
import com.torsania.util.UniqueId
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TopUsecase {

    private val accountService = AccountService()
    private val twitterConnectionController = TwitterConnectionController()
    /**
     * Computed once per instance and used as the account key by fetch, find and create.
     */
    private val deviceHash = DeviceFingerprint.getDeviceHash()

    /**
     * アプリ初期化処理
     */
    fun begin(account: AccountEntity): Job {
        return GlobalScope.launch {
            ServiceLocator.accessTokenState.setAccessToken(twitterConnectionController.getAccessToken())
            launchIgnoreExceptionScope {
                val imageController = TopImageController()
                val storedProfiles = imageController.readExistsFileProfiles()
                val fetchedProfiles = imageController.getProfiles()

                // 取得済みの一覧に同じファイル名が無いものだけを対象にする
                storedProfiles?.filter { storedProfile -> fetchedProfiles.none { profile -> storedProfile.fileName == profile.fileName } }
                        ?.forEach {
                            // Example: stored a.png and b.png, fetched b.png and c.png, so only
                            // a.png is deleted; a null stored list deletes nothing.
                            imageController.deleteImage(it)
                        }

                fetchedProfiles.forEach { profile ->
                    imageController.downloadImage(profile)
                }
                // Saved after the downloads, so the stored list matches the files just written.
                imageController.saveProfiles(fetchedProfiles)
            }
            // A blank or whitespace-only rid skips the app info fetch.
            if (account.rid.isNotBlank()) {
                launchIgnoreExceptionScope {
                    ServiceLocator.appInfoState.setAppInfo(AppInfoService().fetchAppInfo())
                }
            }
        }
    }

    /**
     * ぼうけんのしょを選択しておらず、まだアカウントを作成していない場合
     */
    fun startGame(): Job {
        return GlobalScope.launch {
            ServiceLocator.accessTokenState.setAccessToken(twitterConnectionController.getAccessToken())
            // サーバーからアカウント登録を取得 or サーバーに新規アカウントを登録
            val accountStep = launchEscalateExceptionScope {
                val account = accountService.fetchAccount(deviceHash)
                    ?: accountService.findAccount(deviceHash).also { accountService.saveAccount(it) }
                ServiceLocator.systemState.setEnabled(true)
                ServiceLocator.accountState.setAccount(account)
            }

            launchIgnoreExceptionScope {
                // The FCM token update waits 10 seconds, while the account step runs separately.
                delay(10_000L)
                NotificationUsecase().updateFcmToken()
            }
            // Joining here makes the returned Job wait for the account step to finish.
            accountStep.join()
        }
    }

    /**
     * twitterログインし、ぼうけんのしょを作成する場合
     */
    fun startGameWithTwitter(
            platformId: Long, platformNickName: String, token: String, tokenSecret: String
    ): Job {
        return GlobalScope.launch {
            // 新規アカウントを登録
            launchEscalateExceptionScope {
                // A fresh nonce on each call is signed together with the platform credentials.
                val nonce = UniqueId.create().toString()
                val signature = PlatformSignature.sign(nonce, platformId, platformNickName, token, tokenSecret)
                val account = accountService.createAccount(
                        deviceHash, nonce, signature, platformId, platformNickName, token, tokenSecret
                )
                accountService.saveAccount(account)
                ServiceLocator.systemState.setEnabled(true)
                ServiceLocator.accountState.setAccount(account)
            }
            launchIgnoreExceptionScope {
                delay(10_000L)
                NotificationUsecase().updateFcmToken()
            }
        }
    }

    /**
     * 続きからプレイする場合
     */
    fun continueGame(): Job {
        return GlobalScope.launch {
            launchIgnoreExceptionScope {
                NotificationUsecase().updateFcmToken()
            }
        }
    }

    /**
     * 期間内のTOP画像のパスからランダムに1つを返す
     *   該当するものが無いときは null
     */
    suspend fun loadDynamicTopImagePath(): String? {
        // Example: of three stored profiles, one in period gives that path; none gives an empty
        // list, which takeIf turns into null, since random() throws on an empty list.
        return TopImageController().readExistsFileProfiles()
                ?.filter { it.isInPeriod() }
                ?.map { it.filePath }
                ?.takeIf { it.isNotEmpty() }
                ?.random()
    }
}
