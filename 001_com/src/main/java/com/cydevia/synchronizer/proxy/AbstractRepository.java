/*
 * Resolves repository locations for documents under a path that subclasses supply, inside either a
 * project context or the global context, and reads stored content. Paths are built as the context
 * location, then getLocationPath, then documents and the document name. getDocumentLocation pins
 * such a path to the latest revision known at call time. loadContentForLocation reads inside a
 * transaction that it always rolls back, and reports failures as SynchronizationException.
 */
package com.cydevia.synchronizer.proxy;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.synchronizer.SynchronizationException;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRepository implements InternalRepository {

    @NotNull
    protected final ITransactionService transactionService;

    @NotNull
    protected final IRepositoryService repositoryService;

    @NotNull
    protected final IAuthenticationSource authenticationSource;

    @NotNull
    protected final ISecurityService securityService;

    @NotNull
    protected final IContextService contextService;

    public AbstractRepository(@NotNull ITransactionService transactionService,
                              @NotNull IRepositoryService repositoryService,
                              @NotNull IAuthenticationSource authenticationSource,
                              @NotNull ISecurityService securityService,
                              @NotNull IContextService contextService) {

        this.transactionService = transactionService;
        this.repositoryService = repositoryService;
        this.authenticationSource = authenticationSource;
        this.securityService = securityService;
        this.contextService = contextService;
    }

    /**
     * Segment appended to every context location, which decides where a subclass keeps its data.
     */
    @NotNull
    abstract protected String getLocationPath();

    @Override
    @Nullable
    public InputStream loadContentForLocation(@NotNull ILocation documentLocation) {
        // The read runs inside a transaction that the finally block rolls back, even on success,
        // because nothing is written.
        transactionService.beginTx();
        try {
            IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(documentLocation);
            if (!connection.exists(documentLocation)) {
                // A missing location gives null instead of an exception.
                return null;
            }
            return (connection.getContent(documentLocation));
        } catch (SynchronizationException se) {
            // Rethrown unchanged so it is not wrapped a second time by the general handler below.
            throw se;
        } catch (Exception e) {
            throw new SynchronizationException("Failed to load ReqIF document: " + e.getLocalizedMessage(), e);
        } finally {
            transactionService.rollbackTx();
        }
    }

    @NotNull
    protected ILocation getDocumentLocationWithoutRevision(@NotNull String projectId, @NotNull String documentName) {
        // For project "P" and document "D" this is the P context location, then getLocationPath,
        // then documents/D, with no revision set.
        return getBaseLocation(projectId).append("documents").append(documentName);
    }

    @NotNull
    public String getCurrentRevision(@NotNull String projectId, @NotNull String documentName) {
        ILocation documentLocation = getDocumentLocationWithoutRevision(projectId, documentName);
        // Unlike loadContentForLocation, this lookup runs without beginning a transaction.
        return repositoryService.getReadOnlyConnection(documentLocation).getLastRevision(documentLocation);
    }


    @Override
    @NotNull
    public ILocation getDocumentLocation(@NotNull String projectId, @NotNull String documentName) {
        ILocation documentLocation = getDocumentLocationWithoutRevision(projectId, documentName);
        String currentRevision = repositoryService.getReadOnlyConnection(documentLocation).getLastRevision(documentLocation);
        // The revision is read at call time, so later commits are not seen through the returned
        // location.
        return documentLocation.setRevision(currentRevision);
    }

    @Override
    @NotNull
    public ILocation getBaseLocation(@NotNull String projectId) {
        // The project id names a context in the cluster "default"; ObjectUtils.notNull is applied
        // to the context's location before the path is appended.
        return ObjectUtils.notNull(contextService.getContextforId(getContextId(projectId)).getLocation()).append(getLocationPath());
    }

    @NotNull
    private IContextId getContextId(@NotNull String projectId) {
        return ContextId.getContextIdFromClusterAndContext("default", projectId);
    }

    @NotNull
    @Override
    public ILocation getGlobalBaseLocation() {
        // Same construction as getBaseLocation but for the global context of the "default"
        // cluster.
        return ObjectUtils.notNull(contextService.getContextforId(getGlobalContextId()).getLocation()).append(getLocationPath());
    }

    @NotNull
    private IContextId getGlobalContextId() {
        return ContextId.getGlobalContextId("default");
    }
}
