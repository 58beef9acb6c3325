/*
 * Keeps ReqIF files in project repositories under a fixed folder and exposes them through content
 * accessors bound to one project and file name. Reads and existence checks resolve the document
 * location without a revision. updateFileContent checks write permission first, then, inside a
 * transaction, compares the new bytes with the stored ones. It writes only when they differ or the
 * file is new, creating parent folders for a new file. The accessors call back into these methods.
 * Location building and revision lookup come from AbstractRepository.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.google.inject.Inject;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.security.AuthenticationSourcePermission;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.proxy.AbstractRepository;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.reqif.IReqIfContentAccessor;
import com.cydevia.synchronizer.proxy.reqif.IReqIfRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores ReqIF files in the project repository under .cydevia/reqif.
 */
public class ReqIfRepository extends AbstractRepository implements IReqIfRepository {

	@Inject
	public ReqIfRepository(@NotNull ITransactionService transactionService,
			@NotNull IRepositoryService repositoryService, @NotNull IAuthenticationSource authenticationSource,
			@NotNull ISecurityService securityService, @NotNull IContextService contextService) {
		super(transactionService, repositoryService, authenticationSource, securityService, contextService);
	}

	@NotNull
	@Override
	protected String getLocationPath() {
		return ".cydevia/reqif";
	}

	@Nullable
	@Override
	public InputStream loadFileContent(@NotNull String projectId, @NotNull String name) {
		// Resolves the location without a revision, so the current stored content is read; the
		// result may be null as declared.
		ILocation documentLocation = getDocumentLocationWithoutRevision(projectId, name);
		return loadContentForLocation(documentLocation);
	}

	@Override
	public void updateFileContent(@NotNull InputStream content, @NotNull String projectId, @NotNull String name) {
		final ILocation documentLocation = getDocumentLocationWithoutRevision(projectId, name);
		// check rights
		AuthenticationSourcePermission authSrcPermission = authenticationSource
				.getAuthSrcPermission(documentLocation.getLocationPath(), securityService.getCurrentUser());
		// Permission is checked for the current user before any transaction is opened, so a
		// refused write never begins one.
		if (!authSrcPermission.canWrite()) {
			throw new SynchronizationException(Localization.getString("reqif.cantWriteFile")); //$NON-NLS-1$
		}
		transactionService.beginTx();
		// Stays true for every failure inside the try, so the catch ends the transaction with a
		// rollback.
		boolean rollback = true;
		try {
			try {
				IRepositoryConnection connection = repositoryService.getConnection(documentLocation);
				// The input stream can be read only once, so it is buffered in memory; the bytes
				// are then used both for the comparison and for the write.
				ByteArrayOutputStream copy = new ByteArrayOutputStream();
				IOUtils.copy(content, copy);
				final boolean exists = connection.exists(documentLocation);
				// An existing file that already holds identical bytes is left untouched. Only
				// changed or new content is written.
				if (!exists || !storedContentEquals(connection.getContent(documentLocation),
						copy.toByteArray())) {
					if (exists) {
						connection.setContent(documentLocation, new ByteArrayInputStream(copy.toByteArray()));
					}
					else {
						// A new file needs its parent folders before create, so they are made
						// first.
						connection.makeFolders(documentLocation.getParentLocation());
						connection.create(documentLocation, new ByteArrayInputStream(copy.toByteArray()));
					}
				}
			}
			catch (SynchronizationException e) {
				// SynchronizationExceptions pass through unchanged; any other exception is wrapped
				// with the localized reqif.updatFileError message.
				throw e;
			}
			catch (Exception e) {
				throw new SynchronizationException(
						Localization.getString("reqif.updatFileError", new String[] { e.getLocalizedMessage() }), e); //$NON-NLS-1$
			}
		}
		catch (Throwable e) {
			// roll back the transaction before rethrowing
			try {
				// Rolls back before rethrowing the original error. If the rollback itself fails,
				// that failure is thrown instead and the original error is only lost.
				transactionService.endTx(rollback);
			}
			catch (Exception e1) {
				throw new SynchronizationException(Localization.getString("reqif.commitUpdatFileError", //$NON-NLS-1$
						new String[] { e1.getLocalizedMessage() }), e1);
			}
			throw e;
		}
		try {
			// Reached only when the try block finished without error, so the transaction is ended
			// as a commit.
			rollback = false;
			transactionService.endTx(rollback);
		}
		catch (Exception e) {
			throw new SynchronizationException(
					Localization.getString("reqif.commitUpdatFileError", new String[] { e.getLocalizedMessage() }), e); //$NON-NLS-1$
		}
	}

	@Override
	public boolean isFileExists(@NotNull String projectId, @NotNull String name) {
		ILocation documentLocation = getDocumentLocationWithoutRevision(projectId, name);
		// The read runs inside a transaction that is always rolled back in finally, since nothing
		// is written.
		transactionService.beginTx();
		try {
			IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(documentLocation);
			return connection.exists(documentLocation);
		}
		catch (Exception e) {
			throw new SynchronizationException("Failed to check ReqIF file: " + e.getLocalizedMessage(), e);
		}
		finally {
			transactionService.rollbackTx();
		}
	}

	@NotNull
	@Override
	public IReqIfContentAccessor createContentAccessor(@NotNull final ReqIfConfiguration reqIfConfiguration) {
		// The anonymous accessor keeps the configuration object and calls its getters on every
		// method call, so later changes to that object are seen.
		IReqIfContentAccessor contentAccessor = new IReqIfContentAccessor() {

			@Override
			public void updateContent(InputStream content) {
				// Content reads and updates use getProject(), while getContentRevision and
				// getContentLocation use getProjectId(). They address different projects if the
				// two values differ.
				updateFileContent(content, reqIfConfiguration.getProject(), reqIfConfiguration.getFileName());
			}

			@Override
			public InputStream getContent() {
				return loadFileContent(reqIfConfiguration.getProject(), reqIfConfiguration.getFileName());
			}

			@Override
			public String getContentRevision() {
				return getCurrentRevision(reqIfConfiguration.getProjectId(), reqIfConfiguration.getFileName());
			}

			@Override
			public String getContentLocation() {
				return getDocumentLocationWithoutRevision(reqIfConfiguration.getProjectId(),
						reqIfConfiguration.getFileName()).getLocationPath();
			}

		};
		return contentAccessor;
	}

	@NotNull
	@Override
	public IReqIfContentAccessor createContentAccessor(@NotNull String projectId, @NotNull String fileName) {
		// Sets both project and projectId to the same id, so all four accessor methods address the
		// same project.
		ReqIfConfiguration config = new ReqIfConfiguration();
		config.setFileName(fileName);
		config.setProjectId(projectId);
		config.setProject(projectId);
		return createContentAccessor(config);
	}

	private static boolean storedContentEquals(InputStream stored, byte[] bytes) throws IOException {
		// try-with-resources closes the stored stream whether the comparison returns or throws.
		try (InputStream in = stored) {
			return IOUtils.contentEquals(in, new ByteArrayInputStream(bytes));
		}
	}
}
