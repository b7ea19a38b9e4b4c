/*
 * A one-shot countdown that can be paused and resumed: resume posts a finish task on a main-thread
 * Handler with the remaining delay, pause cancels it and banks the elapsed time, and the task
 * marks FINISH and notifies the listener. Every state change is routed through runOnUIThread, so
 * handler and timing fields are touched only on the main thread. After FINISH, reset must be
 * called before resume can schedule again.
 */
package com.lormeren.gazeustestad.common

import android.os.Handler
import com.lormeren.gazeustestad.common.log.DefaultLogger
import com.lormeren.gazeustestad.common.log.SmartAdsLogger
import java.util.TimerTask

class StateConsciousTimer(
    private val timeDelay: Long,
    val logger: SmartAdsLogger = DefaultLogger(StateConsciousTimer::class.simpleName)
) {

    var status: Status = Status.READY
        private set

    val remainingToFinish: Long
        get() {
            return when(status) {
                Status.READY -> timeDelay
                // Remaining time while running: timeDelay 5000, 1000 banked and started 1500 ms
                // ago gives 5000 - (1000 + 1500) = 2500.
                Status.RUNNING -> timeDelay - (totalElapsedTime + System.currentTimeMillis() - lastStartTime)
                Status.PAUSED -> timeDelay - totalElapsedTime
                Status.FINISH -> 0L
            }
        }

    private var handler: Handler? = null
    var listener: ConsciousTimerListener? = null
    private var lastStartTime: Long = 0
    private var totalElapsedTime: Long = 0

    init {
        reset()
    }

    /**
     * Reset the ConsciousTimer keeping the logic
     */
    fun reset() {
        runOnUIThread {
            // Dropping queued callbacks stops a finish task from an earlier schedule from firing
            // after reset; the new Handler binds to the main looper because this block runs there.
            handler?.let { it.removeCallbacksAndMessages(null); handler = null }
            handler = Handler()
            lastStartTime = 0
            totalElapsedTime = 0
            status = Status.READY
        }
    }

    /**
     * Pause the ConsciousTimer and save the current time elapsed
     */
    fun pause() {
        runOnUIThread {
            when (status) {
                Status.RUNNING -> {
                    handler?.let {
                        it.removeCallbacksAndMessages(null)
                        // Adds the time run since the last resume, so a later resume posts only
                        // what is left.
                        totalElapsedTime += System.currentTimeMillis() - lastStartTime
                        status = Status.PAUSED
                        logger.verbose("pause - [total elapsed time = $totalElapsedTime]")
                    }
                    handler = null
                }
                else -> {}
            }
        }
    }

    /**
     * Resume the ConsciousTimer, using the [timeDelay] minus the elapsed time
     */
    fun resume() {
        runOnUIThread {

                // Only READY and PAUSED go on to schedule: READY reuses the handler made by reset,
                // while PAUSED needs a new one because pause cleared it.
                when(status) {
                    Status.RUNNING, Status.FINISH -> {
                        val delay = timeDelay - totalElapsedTime
                        logger.verbose("resume - [schedule delay = $delay] [total elapsed time = $totalElapsedTime] [status = $status]")
                        return@runOnUIThread
                    }

                    Status.PAUSED -> {
                        handler = Handler()
                    }

                    else -> {}
                }

                    lastStartTime = System.currentTimeMillis()
                    handler?.let {
                        // With timeDelay 5000 and 2000 already banked, the finish task is posted
                        // 3000 ms out.
                        val delay = timeDelay - totalElapsedTime
                        logger.verbose("resume - will schedule [schedule delay = $delay] [total elapsed time = $totalElapsedTime] [status = $status]")
                        it.postDelayed(OnTimerFinishTask(), delay)
                        status = Status.RUNNING
                    }
        }
    }

    /**
     * Posted to the Handler as a Runnable; it clears the timing state before calling the listener,
     * so the listener sees FINISH.
     */
    inner class OnTimerFinishTask : TimerTask() {

        override fun run() {
            runOnUIThread {
                handler = null
                lastStartTime = 0
                totalElapsedTime = 0
                status = Status.FINISH
                listener?.onTimerFinished()
            }
        }
    }

    interface ConsciousTimerListener {
        fun onTimerFinished()
    }

    enum class Status {
        READY,
        RUNNING,
        PAUSED,
        FINISH
    }
}
