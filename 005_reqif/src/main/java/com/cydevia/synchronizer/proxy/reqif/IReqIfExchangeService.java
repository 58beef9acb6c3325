package com.cydevia.synchronizer.proxy.reqif;

import com.cydevia.synchronizer.ExportResult;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;
import com.cydevia.synchronizer.proxy.reqif.model.ReqIfFile;

import java.io.InputStream;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for managing ReqIF basic ReqIF file operations.
 *
 */
public interface IReqIfExchangeService {
	
	/**
	 * Fixed attribute keys for the description and title fields.
	 */
	String RIF_KEY_DESCRIPTION = "cydevia_attribute_description";
	String RIF_KEY_TITLE = "cydevia_attribute_title";

	String REQIF_PREFIX = "ReqIF.";
	/**
	 * Prefixes that are prepended to a name to build a marker key.
	 */
	String CREATE_TYPE_PREFIX = "CREATE-TYPE-FOR-";
	String CREATE_ATTRIBUTE_PREFIX = "CREATE-ATTRIBUTE-FOR-";
	String CREATE_VALUE_PREFIX = "CREATE-VALUE-FOR-";

	/**
	 * Starts round trip import for a specification.
	 *
	 * @param specification specification configuration
	 * @param fileId reqif file id in a repository
	 * @return id of the import task in Cydevia
	 */
	@NotNull
	String startImport(@NotNull SpecificationConfiguration specification, @NotNull String fileId);

	/**
	 * Same as the single-specification import, but for several specifications read from one file.
	 * One task id is returned for all of them.
	 */
	@NotNull
    String startImport(@NotNull Collection<SpecificationConfiguration> specifications, @NotNull String fileId);

    /**
	 * Starts round trip export for a specification.
	 *
	 * @param specification specification configuration
	 * @param fileId the fileId in Cydevia
	 * @return the resultID of the Exportjob
	 */
	@NotNull String startExport(@NotNull SpecificationConfiguration specification, @NotNull String fileId);

	/**
	 * Starts round trip export for the given specifications.
	 *
	 * @param id the id
	 * @param specifications List of specifications configuration to export
	 * @return id of the export task
	 */
	@NotNull String startExport(@NotNull String id, @NotNull Collection<SpecificationConfiguration> specifications);

	/**
	 * Waits for end of the export operation.
	 *
	 * @param resultId id of the export task
	 * @param timeout timeout
	 * @return the export result, or null
	 */
	@Nullable ExportResult waitForExport(@NotNull String resultId, int timeout);

	/**
	 * May be null, so callers must check before using the name.
	 */
	@Nullable String getExportResultName(@NotNull String resultId);

	/**
	 * May be null; the caller owns and must close a returned stream.
	 */
	@Nullable InputStream getExportResultContent(@NotNull String resultId);

	/**
	 * Export Specification into ReqIf file.
	 * 
	 * @param projectId to export
	 * @param fileId as ID for exported ReqIf file
	 * @param specification to export
	 * @param reqIfVersion version of ReqIf format
	 */
	void prepareReqIfFile(@NotNull String projectId, @NotNull String fileId, @NotNull SpecificationConfiguration specification,
			@NotNull ReqIfVersion reqIfVersion);

	/**
	 * Never returns null. The configuration is passed as a plain string here, not as a
	 * configuration object.
	 */
	@NotNull
	ReqIfFile loadReqIfFile(String config, String fileId);

	/**
	 * Loads the ReqIf version of the file referenced by the configuration.
	 * @param configuration configuration of the proxy
	 * @return the ReqIf version, or null
	 */
	@Nullable ReqIfVersion loadVersion(@NotNull ReqIfConfiguration configuration);

}
