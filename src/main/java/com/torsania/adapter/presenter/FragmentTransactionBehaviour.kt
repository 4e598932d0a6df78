/*
 * Commits fragment transactions through a single process-wide gate. While transactionsReady is
 * false, each transaction is wrapped in a lambda and queued in pendingTransactions; running the
 * queue is left to other code. Both extensions lock the list, so the flag check and the enqueue
 * happen atomically. A helper also shows a dialog only once the fragment is resumed and still
 * added.
 */
package com.torsania.adapter.presenter

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.torsania.usecase.cases.LifeCycleUsecase

var transactionsReady = false
val pendingTransactions = mutableListOf<() -> Any>()

fun AppCompatActivity.beginFragmentTransaction(
    commitSafely: Boolean = true,
    block: FragmentTransaction.() -> Unit
) {
    // The block is only captured here and applied when the lambda runs, which may be much later if
    // it is queued. commit throws once state is saved, while commitAllowingStateLoss does not.
    val transaction: () -> Unit = {
        val transaction = supportFragmentManager.beginTransaction().apply(block)

        if (commitSafely) {
            transaction.commit()
        } else {
            transaction.commitAllowingStateLoss()
        }
    }

    synchronized(pendingTransactions) {
        if (transactionsReady) {
            transaction()
        } else {
            pendingTransactions.add(transaction)
        }
    }
}

fun Fragment.beginFragmentTransaction(
    commitSafely: Boolean = true,
    block: (FragmentTransaction.() -> Unit)
) {
    val transaction = {
        try {
            // Uses the child manager, so the transaction affects fragments nested in this
            // fragment. An IllegalStateException from beginning or committing it is passed to
            // panicApp instead of being thrown.
            val transaction = childFragmentManager
                .beginTransaction()
                .apply(block)

            if (commitSafely) {
                transaction.commit()
            } else {
                transaction.commitAllowingStateLoss()
            }
        } catch (e: IllegalStateException) {
            LifeCycleUsecase().panicApp(e)
        }
    }

    synchronized(pendingTransactions) {
        if (transactionsReady) {
            transaction()
        } else {
            pendingTransactions.add(transaction)
        }
    }
}

fun Fragment.showDialogIfAddedToActivity(tag: String, supplyDialog: () -> DialogFragment) {
    // The block is suspended until the lifecycle reaches RESUMED. isAdded is checked again at that
    // point, so supplyDialog is never called for a fragment that has been detached.
    this.lifecycleScope.launchWhenResumed {
        if (this@showDialogIfAddedToActivity.isAdded) {
            supplyDialog()
                .show(parentFragmentManager, tag)
        }
    }
}
