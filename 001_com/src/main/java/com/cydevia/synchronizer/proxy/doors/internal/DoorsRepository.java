package com.cydevia.synchronizer.proxy.doors.internal;

import com.google.inject.Inject;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.synchronizer.proxy.AbstractRepository;

import org.jetbrains.annotations.NotNull;

/**
 * Repository access for DOORS data, located under ".cydevia/doors". Transactions, security and
 * context come from AbstractRepository.
 */
public class DoorsRepository extends AbstractRepository {

    /**
     * Instantiates a new doors repository.
     *
     * @param transactionService the transaction service
     * @param repositoryService the repository service
     * @param authenticationSource the authentication source
     * @param securityService the security service
     * @param contextService the context service
     */
    @Inject
    public DoorsRepository(
            @NotNull ITransactionService transactionService, 
            @NotNull IRepositoryService repositoryService,
            @NotNull IAuthenticationSource authenticationSource,
            @NotNull ISecurityService securityService, 
            @NotNull IContextService contextService) {
        // All services go unchanged to AbstractRepository, and this class adds only the location.
        super(transactionService, repositoryService, authenticationSource, securityService, contextService);
    }

    /* (non-Javadoc)
     * @see com.cydevia.synchronizer.proxy.AbstractRepository#getLocationPath()
     */
    @NotNull
    @Override
    protected String getLocationPath() {
        // A relative path, which AbstractRepository resolves.
        return ".cydevia/doors";
    }

}
