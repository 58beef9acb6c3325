/*
 * Runs a command whose DXL script is executed elsewhere and whose answer arrives on another
 * thread. execute hands out the script from getScript. The answering side calls setResult or
 * setError, and the caller blocked in getResult then turns the text into T through processResult.
 * The volatile fields are shared by those two threads, and the one-shot latch publishes the answer
 * written before countDown to the thread returning from await.
 */
package com.cydevia.synchronizer.proxy.doors.internal.commands;

import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.IDxlScript;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDoorsCommand<T> implements IDoorsCommand<T> {

    /** How long getResult waits for DOORS before the command is abandoned. */
    private static final long TIMEOUT_MINUTES = 10;

    /**
     * A count of one, so the first setResult or setError releases every waiting getResult; later
     * countDown calls leave it at zero.
     */
    private final CountDownLatch answered = new CountDownLatch(1);

    private volatile String result;

    private volatile String error;

    private volatile boolean abandoned;

    @NotNull
    public abstract IDxlScript getScript();

    @NotNull
    protected abstract T processResult(@NotNull String result);

    @Override
    @NotNull
    public IDxlScript execute() {
        return getScript();
    }

    @Override
    public boolean canBeExecuted() {
        // The answered half is read from the latch count rather than from result or error, because
        // an answer may legitimately be any string.
        return !abandoned && answered.getCount() > 0;
    }

    @Override
    public void setResult(@NotNull final String result) {
        this.result = result;
        answered.countDown();
    }

    @Override
    public void setError(@NotNull final String error) {
        this.error = error;
        answered.countDown();
    }

    @Override
    public T getResult() {
        try {
            if (!answered.await(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                abandoned = true;
                throw new SynchronizationException("DOORS did not answer " + this + " within " + TIMEOUT_MINUTES + " minutes.");
            }
        } catch (InterruptedException e) {
            abandoned = true;
            Thread.currentThread().interrupt();
            throw new SynchronizationException("Interrupted while waiting for DOORS to answer " + this, e);
        }
        // An error outranks a result, so processResult runs only when setError was never called.
        if (error != null) {
            throw new SynchronizationException("DOORS failed to execute " + this + ": " + error);
        }
        return processResult(result);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
