/*
 * A pausable one-shot countdown that notifies its listener once the configured delay has been
 * spent in RUNNING state. Every state change runs on the main thread. Pausing adds the elapsed
 * time to a running total and drops the pending Handler callback, and resuming posts a new
 * callback for only the time still left. Construction calls reset, which readies the timer for
 * resume, and restart chains reset and resume.
 */
package com.lormeren.analyticsbroker

import android.os.Handler
import java.util.TimerTask

class StateConsciousTimer(private val timeDelayInMillis: Long) {
    var listener: ConsciousTimerListener? = null

    enum class Status {
        READY,
        RUNNING,
        PAUSED,
        FINISH
    }

    private var handler: Handler? = null
    /**
     * Running time accumulated over earlier RUNNING periods, excluding the current one.
     */
    private var totalElapsedTime: Long = 0
    private var lastStartTime: Long = 0
    var status: Status = Status.READY
        private set

    val remainingToFinish: Long
        get() = when (status) {
            Status.READY -> timeDelayInMillis
            // Example: a delay of 10000 with 3000 already accumulated, resumed 2000 ms ago, leaves
            // 5000.
            Status.RUNNING -> timeDelayInMillis - (totalElapsedTime + System.currentTimeMillis() - lastStartTime)
            Status.PAUSED -> timeDelayInMillis - totalElapsedTime
            else -> 0
        }

    init {
        status = Status.READY
        reset()
    }

    fun reset() {
        runOnUIThread {
            handler?.apply {
                removeCallbacksAndMessages(null)
                handler = null
            }

            // Created inside runOnUIThread, so the no-argument Handler binds to the main looper.
            handler = Handler()
            lastStartTime = 0
            totalElapsedTime = 0
            status = Status.READY
        }
    }

    fun pause() {
        runOnUIThread {
            if (status != Status.RUNNING) return@runOnUIThread
            handler?.apply {
                removeCallbacksAndMessages(null)
                totalElapsedTime += System.currentTimeMillis() - lastStartTime
                status = Status.PAUSED
            }
            handler = null
        }
    }

    fun resume() {
        runOnUIThread {
            if (status == Status.RUNNING || status == Status.FINISH) return@runOnUIThread

            if (status == Status.PAUSED)
                // Pause discards the handler, so a paused timer needs a new one before it can
                // post.
                handler = Handler()

            lastStartTime = System.currentTimeMillis()

            handler?.apply {
                // For a READY timer totalElapsedTime is 0, so the full delay is posted.
                val timeLeft = timeDelayInMillis - totalElapsedTime

                postDelayed(OnTimerFinishTask(), timeLeft)
                status = Status.RUNNING
            }
        }
    }

    fun restart() {
        runOnUIThread {
            reset()
            resume()
        }
    }

    fun getTotalDelayInMinutes(): Long = timeDelayInMillis / 60000

    /**
     * Although it is a TimerTask, it is posted to a Handler as a Runnable; running it marks FINISH
     * and notifies the listener.
     */
    inner class OnTimerFinishTask : TimerTask() {
        override fun run() {
            runOnUIThread {
                status = Status.FINISH
                listener?.onTimerFinished()
            }
        }
    }

    interface ConsciousTimerListener {
        fun onTimerFinished()
    }

}
