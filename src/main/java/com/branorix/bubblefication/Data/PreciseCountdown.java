package com.branorix.bubblefication.Data;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Countdown that ticks every interval on a timer thread and calls onFinished once when the total
 * time is up. Callers post any view work to the main Looper themselves.
 */
public abstract class PreciseCountdown {

    private final Timer timer = new Timer(true);
    private final long totalTime;
    private final long interval;
    private final long delay;

    public PreciseCountdown(long totalTime, long interval) {
        this(totalTime, interval, 0);
    }

    public PreciseCountdown(long totalTime, long interval, long delay) {
        this.totalTime = totalTime;
        this.interval = interval;
        this.delay = delay;
    }

    public void start() {
        timer.scheduleAtFixedRate(new TimerTask() {
            private long startTime = -1;

            @Override
            public void run() {
                if (startTime < 0)
                    startTime = scheduledExecutionTime();
                long msLeft = totalTime - (scheduledExecutionTime() - startTime);
                if (msLeft > 0) {
                    onTick(msLeft);
                } else {
                    PreciseCountdown.this.cancel();
                    onFinished();
                }
            }
        }, delay, interval);
    }

    public void cancel() {
        timer.cancel();
    }

    public abstract void onTick(long msLeft);

    public abstract void onFinished();
}
