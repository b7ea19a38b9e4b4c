package com.lormeren.smartads.common

import android.os.Handler
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.log.SmartAdsLogger
import java.util.TimerTask

/* Single-shot Timer that can be paused (without starting a new one). Does not support reverse. */
class StateConsciousTimer(
    private val timeDelayInMillis: Long,
    val logger: SmartAdsLogger =
        DefaultLogger(StateConsciousTimer::class.simpleName)
) {

    enum class Status {
        READY,
        RUNNING,
        PAUSED,
        FINISH
    }

    private var handler: Handler? = null
    internal var totalElapsedTime: Long = 0
    internal var lastStartTime: Long = 0
    var status: Status = Status.READY
        private set
    var listener: ConsciousTimerListener? = null

    interface ConsciousTimerListener {
        fun onTimerFinished()
    }

    /* Will return the time remaining for timer to fire (in milliseconds). */
    val remainingToFinish: Long get() = when (status) {
        Status.READY -> timeDelayInMillis
        Status.RUNNING -> (
                timeDelayInMillis - (
                        totalElapsedTime + (
                                System.currentTimeMillis() - lastStartTime
                                )
                        )
                )
        Status.PAUSED -> timeDelayInMillis - totalElapsedTime
        Status.FINISH -> 0
    }

    init {
        reset()
    }

    fun reset() {
        // When called off the main thread the reset is posted, so the fields keep their old values
        // until it runs.
        runOnUIThread {
            handler?.apply {
                removeCallbacksAndMessages(null)
                handler = null
            }
            // Created on the main thread, so it posts to the main looper.
            handler = Handler()
            lastStartTime = 0
            totalElapsedTime = 0
            status = Status.READY
        }
    }

    /* Pauses the timer. To resume, call .resume(). If timer is not running, it has no effect. */
    fun pause() = runOnUIThread {
        when (status) {
            Status.RUNNING -> {
                handler?.apply {
                    removeCallbacksAndMessages(null)
                    totalElapsedTime += System.currentTimeMillis() - lastStartTime
                    status = Status.PAUSED
                }
                // Cleared so that resume creates a fresh handler when leaving PAUSED.
                handler = null
            }
            else -> {
                // no-op
            }
        }
    }

    /* Resumes the timer. If timer is currently paused, will continue where it left off.
    * If the timer is not paused of either running of finished, will start a new timer countdown.
    * If the timer is either finished or currently running, it has no effect. */
    fun resume() = runOnUIThread {
        when (status) {
            Status.RUNNING, Status.FINISH -> {
                // no-op
            }
            else -> {
                // READY reuses the handler from reset. PAUSED has none, and without a new one,
                // status would stay PAUSED and nothing would fire.
                if (status == Status.PAUSED) {
                    handler = Handler()
                }
                lastStartTime = System.currentTimeMillis()
                handler?.apply {
                    // Posts only the time still left. For example, 5000 − 2000 elapsed fires in
                    // 3000 ms.
                    postDelayed(
                        OnTimerFinishTask(),
                        timeDelayInMillis - totalElapsedTime
                    )
                    status = Status.RUNNING
                }
            }
        }
    }

    private inner class OnTimerFinishTask : TimerTask() {

        /**
         * FINISH is ignored by resume, so only reset allows another countdown.
         */
        override fun run() = runOnUIThread {
            status = Status.FINISH
            lastStartTime = 0
            totalElapsedTime = 0
            listener?.onTimerFinished()
        }

    }

}
