/*
 * A server-side DOORS connection identified by id. It registers itself with the command processor
 * when constructed and sends every command through it. Imports and configuration storage go to an
 * exchange service created for this connection. Project and module handles route their commands
 * back through execute, and close removes the connection from both the processor and the service.
 */
package com.cydevia.synchronizer.proxy.doors.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.synchronizer.IExchangeService;
import com.cydevia.synchronizer.IExchangeServiceFactory;
import com.cydevia.synchronizer.IMetadataService;
import com.cydevia.synchronizer.model.IProxyMetadata;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;
import com.cydevia.synchronizer.proxy.doors.DoorsProxyConfiguration;
import com.cydevia.synchronizer.proxy.doors.IDoorsProject;
import com.cydevia.synchronizer.proxy.doors.internal.commands.AbstractDoorsCommand;
import com.cydevia.synchronizer.proxy.doors.internal.commands.IDoorsCommand;
import com.cydevia.synchronizer.proxy.doors.internal.commands.LoadProjectsCommand;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.DxlScriptBuilder;
import com.cydevia.synchronizer.proxy.doors.internal.dxl.IDxlScript;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DoorsConnection implements InternalDoorsConnection {

    @NotNull
    private final String id;

    @NotNull
    private final ICommandProcessor commandProcessor;

    @NotNull
    private final IMetadataService metadataService;

    @NotNull
    private final InternalDoorsService doorsService;

    @NotNull
    private final IExchangeService exchangeService;

    public DoorsConnection(
            @NotNull final String id,
            @NotNull final ICommandProcessor commandProcessor,
            @NotNull final InternalDoorsService doorsService,
            @NotNull final IMetadataService metadataService,
            @NotNull final IExchangeServiceFactory exchangeServiceFactory) {
        this.id = id;
        this.commandProcessor = commandProcessor;
        this.doorsService = doorsService;
        this.metadataService = metadataService;
        // The factory receives this object before registerConnection has run, so a command sent
        // from inside the factory would find no queue and throw NotFoundException.
        exchangeService = exchangeServiceFactory.create(this);

        // Registration makes the id usable by the other processor calls; a second connection with
        // the same id would replace this one's queue and waiting map.
        commandProcessor.registerConnection(id);
    }

    @NotNull
    public String getId() {
        return id;
    }

    @Override
    public void waitForClientConnection() {
        // Used as a probe: the script only prints a line, and the returned text is replaced by an
        // empty string, so only the fact that a result came back matters.
        execute(new AbstractDoorsCommand<String>() {

            @Override
            @NotNull
            public IDxlScript getScript() {
                return DxlScriptBuilder.scriptWithContent("print \"Anybody listening?\"");
            }

            @Override
            @NotNull
            protected String processResult(@NotNull final String result) {
                return "";
            }

        });
    }

    @NotNull
    public Collection<String> loadProjects() {
        return execute(new LoadProjectsCommand()).getProjects();
    }

    @NotNull
    public String getConnectionScript() {
        // Gives the same script as DoorsConnectionConfiguration.getScript when that
        // configuration's remote id equals this id.
        return commandProcessor.getInitScript(id);
    }

    @Override
    @NotNull
    public IDoorsProject getProjectByName(@NotNull final String name) {
        // Builds a handle without contacting the client, so the name is not checked here.
        return new ActiveDoorsProject(name, this);
    }

    public void close() {
        // Pending and waiting commands get their "Connection closed." error from the processor
        // first; then the service drops the connection.
        commandProcessor.closeConnection(id);
        doorsService.removeConnection(id);
    }

    @NotNull
    public <T> T execute(final IDoorsCommand<T> command) {
        return commandProcessor.execute(id, command);
    }

    @NotNull
    public IProxyMetadata loadMetadata(@NotNull final String moduleId) {
        // The configuration carries this connection's id as its remote id, so it resolves without
        // an attached Connection object.
        return metadataService.loadMetadata(moduleId, new DoorsProxyConfiguration(id, moduleId));
    }

    @Override
    @NotNull
    public IDoorsModule getModule(@NotNull final String uuid) {
        // Module commands are wrapped so the module is opened before they run.
        return new DoorsModule(uuid, this);
    }

    @NotNull
    @Override
    public String startImport(@NotNull final String projectId, @NotNull final Collection<SpecificationConfiguration> configurations) {
        return exchangeService.startImport(configurations, projectId);
    }

    @Override
    public void createCydeviaDocument(@NotNull final String projectId, @NotNull final String space, @NotNull final String documentName,
            @Nullable final String documentTypeId) {
        exchangeService.createCydeviaDocument(projectId, space, documentName, documentTypeId);
    }

    @NotNull
    @Override
    public Collection<SpecificationConfiguration> loadConfigurations(@NotNull final String projectId, @NotNull final Collection<String> ids) {
        // Ids with no stored configuration are skipped. For example, three ids with one unknown
        // yield two configurations, in input order.
        final Collection<SpecificationConfiguration> configurations = new ArrayList<>(ids.size());
        for (String id : ids) {
            final SpecificationConfiguration configuration = exchangeService.loadConfiguration(projectId, id);
            if (configuration != null) {
                configurations.add(configuration);
            }
        }
        return configurations;
    }

    @Override
    public void saveConfigurations(@NotNull final String projectId, @NotNull final Collection<SpecificationConfiguration> configurations) {
        for (SpecificationConfiguration specificationConfiguration : configurations) {
            // Each configuration is saved under the specification id of its ReqIF configuration.
            exchangeService.saveConfiguration(projectId,
                    ObjectUtils.notNull(specificationConfiguration.getReqIfConfiguration().getSpecificationId()),
                    specificationConfiguration);
        }
    }

}
