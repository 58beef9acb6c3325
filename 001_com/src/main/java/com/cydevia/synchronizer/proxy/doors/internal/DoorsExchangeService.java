/*
 * Exchange service for a single DOORS connection. It is created through assisted injection, with
 * the connection supplied at creation and the other dependencies from Guice. It names import jobs
 * after the documents being imported and builds one DoorsProxyConfiguration per specification from
 * the connection id and the specification id. It closes the connection once an import finishes.
 */
package com.cydevia.synchronizer.proxy.doors.internal;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.name.Named;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.AbstractExchangeService;
import com.cydevia.synchronizer.ICommonServices;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.proxy.InternalRepository;
import com.cydevia.synchronizer.proxy.configuration.IConfigurationServiceFactory;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;
import com.cydevia.synchronizer.proxy.doors.DoorsProxyConfiguration;
import com.cydevia.synchronizer.proxy.doors.IDoorsConnection;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class DoorsExchangeService extends AbstractExchangeService {

    @NotNull
    private final IDoorsConnection connection;

    @Inject
    public DoorsExchangeService(
            @NotNull final ICommonServices commonServices,
            @NotNull @Assisted final IDoorsConnection connection,
            @NotNull final IConfigurationServiceFactory configurationServiceFactory,
            @NotNull @Named("DoorsRepository") final InternalRepository doorsRepository) {
        // The configuration service is built over the repository bound under the name
        // DoorsRepository.
        super(commonServices, configurationServiceFactory.create(doorsRepository));
        this.connection = connection;
    }

    @NotNull
    @Override
    protected String getImportJobName(@NotNull final Collection<SpecificationConfiguration> configurations) {
        final String documentList = loadDocumentList(configurations);
        // The document list from the configurations fills the single placeholder of the localized
        // job name.
        return Localization.getString("administration.doorsimport.importJob", new String[]{ documentList });
    }

    @NotNull
    @Override
    protected IProxyConfiguration getProxyConfiguration(@NotNull final SpecificationConfiguration configuration) {
        // Using the connection id as the remote id ties every imported specification to this
        // connection's client.
        return new DoorsProxyConfiguration(connection.getId(), ObjectUtils.notNull(configuration.getReqIfConfiguration().getSpecificationId()));
    }

    @Override
    protected void onImportFinished() {
        // After this, commands on the connection throw NotFoundException, because the processor no
        // longer knows its id.
        connection.close();
    }

}
