/*
 * Registers synchronization as a job type named "synchronizer". The factory fills in the
 * synchronization service from the global Guice injector when it is constructed. It passes that
 * service to each job unit it creates. It describes jobs with a single string parameter, syncPair.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;
import com.cydevia.synchronizer.ISynchronizationService;
import com.cydevia.synchronizer.SynchronizationJobUnit;

import javax.inject.Inject;

public class SynchronizationJobUnitFactory implements IJobUnitFactory {
    /**
     * Resolved once, when the class is initialized, and shared by every descriptor.
     */
    private static final String JOB_LABEL = Localization.getString( "cydevia.jobs.synchronizer" );
    @Inject
    private ISynchronizationService synchronizationService;

    public SynchronizationJobUnitFactory() {
        // Members are injected here, so synchronizationService is set before createJobUnit can
        // run, however the factory was instantiated.
        GuicePlatform.getGlobalInjector().injectMembers( this );
    }

    @Override
    public IJobUnit createJobUnit( String name ) throws GenericJobException {
        return new SynchronizationJobUnit( name, this, synchronizationService );
    }

    public IJobDescriptor getJobDescriptor( IJobUnit jobUnit ) {
        JobParameterPrimitiveType stringType = new JobParameterPrimitiveType( "String", String.class );
        BasicJobDescriptor desc = new BasicJobDescriptor( JOB_LABEL, jobUnit );
        // The root group holds this single parameter.
        desc.addParameter( new SimpleJobParameter( desc.getRootParameterGroup(), "syncPair", "ID of the synchronization pair to execute.", stringType ) );
        return desc;
    }

    public String getName() {
        return "synchronizer";
    }
}
