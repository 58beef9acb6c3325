/*
 * Describes a proxy configuration for callers that need its types and fields without running a
 * synchronization. createTemporaryProxy prepares the configuration and opens a proxy. loadMetadata
 * uses such a proxy to gather the defined types, the fields common to them and each type's own
 * fields. It then asks the translator registry which field types each collected field type is
 * compatible from. It bundles all of it into a ProxyMetaData before closing the proxy.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.IMetadataService;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.ISynchronizationService;
import com.cydevia.synchronizer.configuration.ConfigurationHelper;
import com.cydevia.synchronizer.configuration.IConnection;
import com.cydevia.synchronizer.configuration.IProjectAware;
import com.cydevia.synchronizer.configuration.ISyncConfiguration;
import com.cydevia.synchronizer.mapping.FieldType;
import com.cydevia.synchronizer.mapping.MappingFactory;
import com.cydevia.synchronizer.mapping.TranslatorRegistry;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.IProxyMetadata;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.ProxyMetaData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MetadataService implements IMetadataService {

	@NotNull
	private final ISynchronizationService synchronizationService;
	@NotNull
	private final ConfigurationHelper configurationHelper;
	@NotNull
	private final TranslatorRegistry translatorRegistry;
	@NotNull
	private final MappingFactory mappingFactory;

	@Inject
	public MetadataService(ISynchronizationService synchronizationService, ConfigurationHelper configurationHelper,
			TranslatorRegistry translatorRegistry, MappingFactory mappingFactory) {
		this.synchronizationService = synchronizationService;
		this.configurationHelper = configurationHelper;
		this.translatorRegistry = translatorRegistry;
		this.mappingFactory = mappingFactory;
	}

	@Override
	@NotNull
	public IProxy createTemporaryProxy(@Nullable String projectId, @NotNull IProxyConfiguration configuration) {

		// The project is set only when a project id is given and the configuration can take one.
		if (configuration instanceof IProjectAware && projectId != null) {
			IProjectAware projectAware = (IProjectAware) configuration;
			projectAware.setProject(projectId);
		}
		IConnection connection = configuration.getConnection();
		if (connection != null) {
			// replace the passed connection with the stored one of the same id
			ISyncConfiguration syncConfiguration = configurationHelper.loadConfiguration(projectId, false);
			IConnection savedConnection = syncConfiguration.getConnections().get(connection.getId());
			configuration.setConnection(savedConnection);
		}
		return synchronizationService.newProxy(configuration);
	}

	@Override
	@NotNull
	public IProxyMetadata loadMetadata(@Nullable String projectId, @NotNull IProxyConfiguration configuration) {
		// Passes an empty list rather than null, so it reaches the filtered
		// getDefinedTypes(typeIds) call, not the unfiltered one.
		return loadMetadata(projectId, configuration, Collections.<String> emptyList());
	}

	private void loadTypes(Collection<FieldDefinition> fieldDefinitions, Collection<FieldType> allTypes) {
		for (FieldDefinition fieldDefinition : fieldDefinitions) {
			// Each field contributes its type together with its multi-valued flag, so a
			// single-valued and a multi-valued field of the same type give two different
			// FieldTypes.
			allTypes.add(new FieldType(fieldDefinition.getType(), fieldDefinition.isMultiValued()));
		}
	}

	@Override
	@NotNull
	public IProxyMetadata loadMetadata(@Nullable String projectId, @NotNull IProxyConfiguration configuration,
			@Nullable Collection<String> typeIds) {

		IProxy proxy = createTemporaryProxy(projectId, configuration);
		// A null typeIds asks the proxy for all its defined types; any non-null collection, even
		// an empty one, goes to the filtered call.
		Collection<Option> types = typeIds == null ? proxy.getDefinedTypes() : proxy.getDefinedTypes(typeIds);
		Collection<FieldDefinition> commonFields = mappingFactory.loadCommonFields(proxy, types);

		Map<String, Collection<FieldDefinition>> definedFields = new HashMap<String, Collection<FieldDefinition>>();
		// get all field types
		Collection<FieldType> allTypes = new HashSet<>();
		// The common fields and every type's own fields feed one set, so each distinct FieldType
		// is looked up in the registry once.
		loadTypes(commonFields, allTypes);
		for (Option type : types) {
			String typeId = type.getId();
			Collection<FieldDefinition> definedTypeFields = proxy.getDefinedFields(typeId);
			// Each type's fields are stored under its type id, as the proxy returned them.
			definedFields.put(typeId, definedTypeFields);
			loadTypes(definedTypeFields, allTypes);
		}

		Map<FieldType, Collection<FieldType>> compatibleFieldsFrom = new HashMap<>();
		for (FieldType fieldType : allTypes) {
			Collection<FieldType> fields = this.translatorRegistry.getCompatibleFieldsFrom(fieldType);
			// A null answer from the registry becomes an empty list, so every collected field type
			// has an entry in the map.
			if (fields == null) {
				fields = Collections.emptyList();
			}
			compatibleFieldsFrom.put(fieldType, fields);
		}

		IProxyMetadata proxyMetaData = new ProxyMetaData(types, proxy.isHierarchySupported(), commonFields,
				definedFields, compatibleFieldsFrom);
		// The proxy is closed only after the metadata object has been built from its answers.
		proxy.close();
		return proxyMetaData;
	}

}
