/*
 * Forwards each of the five IDoorsCommand calls to one wrapped command, so the latch and the
 * answer state stay in the delegate. A subclass can replace execute with another script while
 * setResult, setError and getResult still reach the delegate.
 */
package com.cydevia.synchronizer.proxy.doors.internal.commands;

import com.cydevia.synchronizer.proxy.doors.internal.dxl.IDxlScript;

import org.jetbrains.annotations.NotNull;

/**
 * Passes every call on to another command; subclasses change the script.
 */
public class DelegatingCommand<T> implements IDoorsCommand<T> {

    @NotNull
    private final IDoorsCommand<T> delegate;

    public DelegatingCommand(@NotNull final IDoorsCommand<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    @NotNull
    public IDxlScript execute() {
        return delegate.execute();
    }

    @Override
    public boolean canBeExecuted() {
        return delegate.canBeExecuted();
    }

    @Override
    public void setResult(@NotNull final String result) {
        delegate.setResult(result);
    }

    @Override
    public void setError(@NotNull final String error) {
        delegate.setError(error);
    }

    @Override
    public T getResult() {
        return delegate.getResult();
    }

    @Override
    public String toString() {
        // Messages and exceptions therefore show the delegate's text, not this wrapper's class.
        return delegate.toString();
    }
}
