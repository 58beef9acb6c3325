/*
 * Stand-in of the Cydevia platform: base of the job units. The job manager attaches
 * the job, then calls activate() and run(); run hands on to runInternal.
 */
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.context.IContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;

public abstract class AbstractJobUnit implements IJobUnit {

    private final String name;

    private IContext scope;

    private IJob job;

    private ILogger logger;

    public AbstractJobUnit(String name, IJobUnitFactory factory) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Called by the job manager before activate(). */
    public void attach(IJob job, ILogger logger) {
        this.job = job;
        this.logger = logger;
    }

    public void activate() throws GenericJobException {
    }

    public IJobStatus run(IProgressMonitor monitor) {
        return runInternal(monitor);
    }

    protected abstract IJobStatus runInternal(IProgressMonitor m);

    public IContext getScope() {
        return scope;
    }

    @Override
    public void setScope(IContext scope) {
        this.scope = scope;
    }

    public IJob getJob() {
        return job;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    protected IJobStatus getStatusOK(String message) {
        return status(true, message, null);
    }

    protected IJobStatus getStatusFailed(String message, Throwable t) {
        return status(false, message, t);
    }

    public static IJobStatus status(boolean ok, String message, Throwable t) {
        return new IJobStatus() {
            @Override
            public boolean isOK() {
                return ok;
            }

            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public Throwable getException() {
                return t;
            }

            @Override
            public String toString() {
                return (ok ? "OK" : "FAILED") + (message == null ? "" : ": " + message);
            }
        };
    }

    public int getWorkLength() {
        return 1;
    }
}
