/*
 * Restarts the app from a separate process: createIntent records the caller's pid, and on creation
 * this activity kills that process, launches MainActivity as a new task, then finishes and kills
 * its own process. The old main process is killed before MainActivity starts, and this process
 * exits last.
 */
package com.torsania.adapter.presenter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import androidx.appcompat.app.AppCompatActivity
import com.torsania.MainActivity
import com.torsania.util.Logger

class ApplicationRestartActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = getIntent()
        restartApplication(intent)
        finishAndKillProcess()
    }

    private fun restartApplication(intent: Intent) {
        Logger.debug("ApplicationRestartActivity: restart application. intent " + intent)
        killMainProcess(intent)
        startMainActivity(intent)
    }

    // Kills the process whose pid was stored in the intent by createIntent
    private fun killMainProcess(intent: Intent) {
        // The asserts require a stored pid (-1 means the extra is absent) that differs from this
        // process's own pid, so this activity must run outside the process it restarts.
        val mainProcessId = intent.getIntExtra(Companion.EXTRA_MAIN_PROCESS_ID, -1)
        assert(mainProcessId != -1)
        assert(mainProcessId != Process.myPid())
        Process.killProcess(mainProcessId)
    }

    private fun startMainActivity(intent: Intent) {
        val newIntent = Intent(Intent.ACTION_MAIN).apply {
            setClassName(applicationContext.packageName, MainActivity::class.java.name)
            // NEW_TASK is needed because the launch goes through the application context rather
            // than an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        applicationContext.startActivity(newIntent)
    }

    private fun finishAndKillProcess() {
        finish()
        Process.killProcess(Process.myPid())
    }

    companion object {
        private const val EXTRA_MAIN_PROCESS_ID =
            "com.torsania.adapter.presenter.ApplicationRestartActivity.main_pid"

        fun createIntent(context: Context): Intent {
            return Intent().apply {
                setClassName(context.packageName, ApplicationRestartActivity::class.java.name)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(EXTRA_MAIN_PROCESS_ID, Process.myPid())
            }
        }
    }
}
