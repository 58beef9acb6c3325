/*
 * Stand-in of the Cydevia platform: the job service. Job unit factories are
 * registered by name; a spawned job runs its unit on a worker thread and keeps its state, status
 * and log. When a log folder is given, each job also writes its log to <folder>/<job id>.log.
 */
package com.cydevia.platform.internal;

import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IJobUnitRepository;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JobService implements IJobService, IJobManager, IJobUnitRepository {

    private final Map<String, IJobUnitFactory> factories = new ConcurrentHashMap<String, IJobUnitFactory>();

    private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();

    private final AtomicInteger ids = new AtomicInteger();

    private final File logFolder;

    public JobService(File logFolder) {
        this.logFolder = logFolder;
    }

    public void registerFactory(IJobUnitFactory factory) {
        factories.put(factory.getName(), factory);
    }

    @Override
    public IJobManager getJobManager() {
        return this;
    }

    @Override
    public IJobUnitRepository getJobUnitRepository() {
        return this;
    }

    @Override
    public IJobUnitFactory getJobUnitFactory(String name) {
        return factories.get(name);
    }

    @Override
    public IJob spawnJob(IJobUnit unit, IJob parent) {
        Job job = new Job(System.currentTimeMillis() + "-" + ids.incrementAndGet(), (AbstractJobUnit) unit);
        jobs.put(job.getId(), job);
        return job;
    }

    public IJob getJob(String id) {
        return jobs.get(id);
    }

    /** Waits until the job ended; returns it, or null for an unknown id. */
    public IJob awaitJob(String id, long timeoutSeconds) throws InterruptedException {
        Job job = jobs.get(id);
        if (job != null) {
            job.done.await(timeoutSeconds, TimeUnit.SECONDS);
        }
        return job;
    }

    private class Job implements IJob, ILogger, IProgressMonitor {

        private final String id;

        private final AbstractJobUnit unit;

        private final List<IJobStateListener> listeners = new CopyOnWriteArrayList<IJobStateListener>();

        private final StringBuffer log = new StringBuffer();

        private final Logger log4j;

        private final CountDownLatch done = new CountDownLatch(1);

        private volatile IJobStatus status;

        private volatile JobState state;

        Job(String id, AbstractJobUnit unit) {
            this.id = id;
            this.unit = unit;
            this.log4j = Logger.getLogger("job." + unit.getName());
        }

        @Override
        public void addJobStateListener(IJobStateListener l) {
            listeners.add(l);
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public IJobStatus getStatus() {
            return status;
        }

        @Override
        public JobState getState() {
            return state;
        }

        @Override
        public String getLog() {
            return log.toString();
        }

        @Override
        public void schedule() {
            Thread thread = new Thread(this::run, "job " + id);
            thread.setDaemon(true);
            thread.start();
        }

        private void run() {
            unit.attach(this, this);
            try {
                info("Job " + id + " (" + unit.getName() + ") started.");
                unit.activate();
                status = unit.run(this);
                state = JobState.STATE_FINISHED;
            } catch (Exception | Error e) {
                error("Job aborted: " + e.getMessage(), e);
                status = AbstractJobUnit.status(false, e.getMessage(), e);
                state = JobState.STATE_ABORTED;
            }
            info("Job ended: " + state + ", " + status);
            for (IJobStateListener listener : listeners) {
                listener.stateChanged(this, state);
            }
            done.countDown();
        }

        private void log(Level level, Object message, Throwable t) {
            log4j.log(level, message, t);
            StringWriter line = new StringWriter();
            PrintWriter out = new PrintWriter(line);
            out.println(level + " " + message);
            if (t != null) {
                t.printStackTrace(out);
            }
            out.flush();
            log.append(line);
            if (logFolder != null) {
                logFolder.mkdirs();
                try (FileWriter file = new FileWriter(new File(logFolder, id + ".log"), true)) {
                    file.write(line.toString());
                } catch (IOException e) {
                    log4j.error("Cannot write the job log", e);
                }
            }
        }

        @Override
        public void debug(Object o, Throwable t) {
            log(Level.DEBUG, o, t);
        }

        @Override
        public void debug(Object o) {
            log(Level.DEBUG, o, null);
        }

        @Override
        public void error(Object o, Throwable t) {
            log(Level.ERROR, o, t);
        }

        @Override
        public void error(Object o) {
            log(Level.ERROR, o, null);
        }

        @Override
        public void fatal(Object o, Throwable t) {
            log(Level.FATAL, o, t);
        }

        @Override
        public void fatal(Object o) {
            log(Level.FATAL, o, null);
        }

        @Override
        public void info(Object o, Throwable t) {
            log(Level.INFO, o, t);
        }

        @Override
        public void info(Object o) {
            log(Level.INFO, o, null);
        }

        @Override
        public void warn(Object o, Throwable t) {
            log(Level.WARN, o, t);
        }

        @Override
        public void warn(Object o) {
            log(Level.WARN, o, null);
        }

        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public void subTask(String name) {
            info(name);
        }

        @Override
        public void worked(int work) {
        }
    }
}
