/*
 * Shows or hides the loading modal by setting a flag in systemState from a GlobalScope coroutine,
 * so show and hide return their Job right away.
 */
package com.torsania.usecase.cases

import com.torsania.di.ServiceLocator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * ローディングモーダルを制御するユースケース
 */
class LoadingUsecase {
    /**
     * ローディングモーダルを隠す
     */
    fun hide() = changeVisibility(false)

    /**
     * ローディングモーダルを表示する
     */
    fun show() = changeVisibility(true)

    private fun changeVisibility(visibility: Boolean) = GlobalScope.launch {
        ServiceLocator.systemState.setLoadingVisible(visibility)
    }
}
