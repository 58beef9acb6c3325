/*
 * Builds the proxy that reads and writes one ReqIF-family document. It validates the
 * configuration, gets a content accessor from the repository and wraps it in a package handler. It
 * then picks the proxy class by format version. On a cache hit for the handler's location,
 * document name and revision, the version is taken as reqif without reading content. Otherwise the
 * document stream is opened, DocumentLoader reads its version, and the stream is closed. Load
 * failures and a null or unhandled version end in a SynchronizationException.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.IProxyFactory;
import com.cydevia.synchronizer.ole.OLETranslator;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.reqif.IReqIfContentAccessor;
import com.cydevia.synchronizer.proxy.reqif.IReqIfRepository;
import com.cydevia.synchronizer.proxy.reqif.ReqIfVersion;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandler;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandlerFactory;
import com.cydevia.synchronizer.proxy.reqif.internal.reqif.ReqIFProxy;
import com.cydevia.synchronizer.proxy.reqif.internal.reqif.ReqIfDocumentLoader;
import com.cydevia.synchronizer.proxy.reqif.internal.rif11a.Rif11aProxy;
import com.cydevia.synchronizer.proxy.reqif.internal.rif12.RifProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReqIfProxyFactory implements IProxyFactory {

	@NotNull
	private final IReqIfRepository reqIfRepository;
	@NotNull
	private final ISynchronizationContext context;
	@NotNull
	private final IPackageHandlerFactory packageHandlerFactory;

	@Inject
	public ReqIfProxyFactory(@NotNull IReqIfRepository reqIfRepository, @NotNull ISynchronizationContext context,
			@NotNull IPackageHandlerFactory packageHandlerFactory) {
		super();
		this.reqIfRepository = reqIfRepository;
		this.context = context;
		this.packageHandlerFactory = packageHandlerFactory;
	}

	@NotNull
	@Override
	public IProxy createProxy(@NotNull IProxyConfiguration configuration) {
		// The cast throws ClassCastException if another configuration type is passed, and
		// validate() runs before any repository access.
		ReqIfConfiguration reqIfConfiguration = (ReqIfConfiguration) configuration;
		reqIfConfiguration.validate();
		final ILogger logger = context.getLogger();
		final IReqIfContentAccessor contentAccessor = reqIfRepository.createContentAccessor(reqIfConfiguration);
		final IPackageHandler packageHandler;
		try {
			// The handler gets the configured file name and the accessor; an IOException here is
			// wrapped so callers see a SynchronizationException.
			packageHandler = packageHandlerFactory.newPackageHandler(reqIfConfiguration.getFileName(), contentAccessor,
					logger);
		}
		catch (IOException e) {
			throw new SynchronizationException("Failed to initialize package handler.", e);
		}

		final ReqIfVersion version;
		// A cache hit, keyed by content location, document name and revision, skips opening the
		// document and sets the reqif version without reading the stream.
		if (ReqIfDocumentLoader.isCached(packageHandler.getContentLocation(), reqIfConfiguration.getDocumentName(),
				packageHandler.getRevision())) {
			version = ReqIfVersion.reqif;
		}
		else {
			final InputStream content;
			try {
				content = packageHandler.getContent(reqIfConfiguration.getDocumentName());
			}
			catch (IOException e) {
				throw new SynchronizationException("Failed to load content for " + reqIfConfiguration.getDocumentName(),
						e);
			}
			// getContent may return null, and that is reported the same way as a read failure.
			if (content == null) {
				throw new SynchronizationException(
						"Failed to load content for " + reqIfConfiguration.getDocumentName());
			}
			try {
				version = DocumentLoader.loadVersion(reqIfConfiguration.getDocumentName(), content, logger);
			}
			finally {
				// Closing in finally releases the stream even if version detection throws, and
				// closeQuietly swallows errors from close itself.
				IOUtils.closeQuietly(content);
			}
		}

		// A new translator is made on each call and handed to whichever proxy is built.
		OLETranslator oleTransformer = new OLETranslator(logger);
		if (version != null) {
			switch (version) {
			case rif11a:
				return new Rif11aProxy(reqIfConfiguration, packageHandler, oleTransformer, logger);
			case rif12:
				return new RifProxy(reqIfConfiguration, packageHandler, oleTransformer, logger);
			case reqif:
				// ReqIFProxy takes the logger and translator in the reverse order of the other two
				// proxy constructors.
				return new ReqIFProxy(reqIfConfiguration, packageHandler, logger, oleTransformer);
			default:
				throw new SynchronizationException("Unsupported version: " + version);
			}
		}
		else {
			throw new SynchronizationException("Failed to load version.");
		}
	}

	@Nullable
	@Override
	public String checkConnection(@Nullable IConnection connection) {
		// Returns null for any connection, including null, so this factory never reports a
		// connection problem.
		return null;
	}

	@NotNull
	public static File createTempFile(@NotNull InputStream content, @Nullable String fileName) throws IOException {
		// The file name is used as the temp file suffix, so "doc.reqif" keeps its extension; with
		// a null name Java uses ".tmp".
		File tempFile = File.createTempFile("cydevia-reqif-", fileName);
		FileOutputStream out = new FileOutputStream(tempFile);
		IOUtils.copy(content, out);
		// Only the output stream is closed here; the input stays open for the caller, and the temp
		// file is not marked for deletion.
		IOUtils.closeQuietly(out);
		return tempFile;
	}
}
