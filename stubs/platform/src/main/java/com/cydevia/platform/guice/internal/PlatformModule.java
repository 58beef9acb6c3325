/*
 * Stand-in of the Cydevia platform: binds the platform services for a data folder:
 * the repository in <data>/repository and the job logs in <data>/jobs. The repository and the
 * authentication source are handed out through HiveMindProvider, as the plug-in binds them itself.
 */
package com.cydevia.platform.guice.internal;

import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.guice.internal.hivemind.HiveMindProvider;
import com.cydevia.platform.internal.ContextService;
import com.cydevia.platform.internal.FileRepositoryService;
import com.cydevia.platform.internal.JobService;
import com.cydevia.platform.internal.RepositoryConfigService;
import com.cydevia.platform.internal.SecurityService;
import com.cydevia.platform.internal.TransactionService;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.security.AuthenticationSourcePermission;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.google.inject.AbstractModule;

import java.io.File;

public class PlatformModule extends AbstractModule {

    private final FileRepositoryService repository;

    private final JobService jobService;

    public PlatformModule(File dataFolder) {
        this.repository = new FileRepositoryService(new File(dataFolder, "repository"));
        this.jobService = new JobService(new File(dataFolder, "jobs"));
    }

    public JobService getJobService() {
        return jobService;
    }

    @Override
    protected void configure() {
        HiveMindProvider.register(IRepositoryService.class, repository);
        HiveMindProvider.register(IAuthenticationSource.class, (path, user) -> new AuthenticationSourcePermission(true));
        bind(ITransactionService.class).to(TransactionService.class);
        bind(ISecurityService.class).to(SecurityService.class);
        bind(IContextService.class).to(ContextService.class);
        bind(IRepositoryConfigService.class).to(RepositoryConfigService.class);
        bind(JobService.class).toInstance(jobService);
        bind(IJobService.class).toInstance(jobService);
    }
}
