/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.jobs;

import com.cydevia.platform.context.IContext;

public interface IJobUnit {
    void setScope(IContext scope);
    com.cydevia.platform.jobs.ILogger getLogger();
}
