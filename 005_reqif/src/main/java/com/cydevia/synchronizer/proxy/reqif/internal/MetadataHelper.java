/*
 * Reads the type and field metadata of one specification from an AbstractSpecificationWrapper
 * once, in the constructor, and then answers lookups from that cache. definedTypes holds the types
 * offered for use: when type names collide and some types are in use, it holds only the used
 * types, otherwise all types. allFieldsByType gives each type id and its "_no_text" variant the
 * loaded fields plus three default fields. When exactly one defined type remains, type options are
 * swapped for virtual requirement and heading variants, and useVirtualHeading is set unless
 * headings are disabled.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.OptionFieldDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** This class collects logic that is common for the implementations of access to the ReqIF model.  */
public class MetadataHelper
{
	@NotNull
	private final Collection<Option> definedTypes = new HashSet<Option>();
	@NotNull
	private final Collection<Option> allTypes = new HashSet<Option>();
	/**
	 * Holds only plain type ids, recorded before any virtual substitution, so getDefinedField
	 * returns null for a "_no_text" id even though allFieldsByType has an entry for it.
	 */
	@NotNull
	private final List<String> definedTypeKeys = new LinkedList<String>();
	/**
	 * Each type is stored under its id and under its id plus "_no_text", and both keys point to
	 * the same map instance.
	 */
	@NotNull
	private final Map<String, Map<String, FieldDefinition>> allFieldsByType = new HashMap<String, Map<String, FieldDefinition>>();

	@NotNull
	private final AbstractSpecificationWrapper<?, ?, ?> specificationWrapper;
	@NotNull
	protected final ILogger logger;
	/**
	 * Set only during initialize, and only when there is a single defined type.
	 */
	private boolean useVirtualHeading;
	private final boolean disableVirtualHeadings;

	protected MetadataHelper(AbstractSpecificationWrapper<?, ?, ?> specificationWrapper, @NotNull ILogger logger,
			boolean disableVirtualHeadings)
	{
		this.specificationWrapper = specificationWrapper;
		this.logger = logger;
		this.disableVirtualHeadings = disableVirtualHeadings;
		initialize();
	}

	@NotNull
	public Collection<Option> getDefinedTypes()
	{
		return this.definedTypes;
	}

	@NotNull
	public Collection<Option> getAllTypes()
	{
		return this.allTypes;
	}	

	@Nullable
	public Option getOptionForId(@NotNull String optionId)
	{
		// A linear scan; after virtual substitution allTypes can also contain "_no_text" ids.
		for (Option option : this.allTypes)
		{
			if (optionId.equals(option.getId()))
			{
				return option;
			}
		}
		return null;
	}

	@Nullable
	public Collection<FieldDefinition> getDefinedFields(@Nullable String typeId)
	{
		final Map<String, FieldDefinition> allFields = this.allFieldsByType.get(typeId);
		// An unknown type id returns null, not an empty collection.
		return allFields == null ? null : allFields.values();
	}

	@Nullable
	public FieldDefinition getDefinedField(@NotNull String typeId, @NotNull String attributeId)
	{
		if (this.definedTypeKeys.contains(typeId))
		{
			final Map<String, FieldDefinition> definedFields = this.allFieldsByType.get(typeId);
			return definedFields == null ? null : definedFields.get(attributeId);
		}
		return null;
	}

	private void initialize()
	{
		final Collection<Option> usedTypes = this.specificationWrapper.loadUsedTypes();
		final Collection<Option> allTypes = this.specificationWrapper.loadAllTypes();
		// Example: if types A and B are both named "Req" and only A is used, definedTypes becomes
		// {A}; if nothing is used, all types are kept despite the collision.
		final boolean usedTypesOnly = hasColidingNames(allTypes) && !usedTypes.isEmpty();
		this.definedTypes.addAll(usedTypesOnly ? usedTypes : allTypes);
		this.allTypes.addAll(allTypes);
		for (Option type : allTypes)
		{
			final String typeId = type.getId();

			final Map<String, FieldDefinition> definitions = new HashMap<String, FieldDefinition>();
			for (FieldDefinition definedField : this.specificationWrapper.loadDefinedFields(type.getId()))
			{
				definitions.put(definedField.getKey(), definedField);
			}
			// Default fields are added after the loaded ones, so a loaded field keyed "type",
			// "attachments" or "relations" is overwritten.
			addDefaultFields(definitions);

			// Membership depends on Option equality within the HashSet.
			if (this.definedTypes.contains(type))
			{
				this.definedTypeKeys.add(typeId);
			}

			this.allFieldsByType.put(typeId, definitions);
			this.allFieldsByType.put(typeId + "_no_text", definitions);
		}

		// The count refers to definedTypes, so collision filtering can reduce it to one even when
		// allTypes holds several types.
		if (this.definedTypes.size() == 1)
		{
			Option singleOption = this.definedTypes.iterator().next();
			// one type in the specification means that virtual heading will be introduced unless disabled.
			this.useVirtualHeading = !this.disableVirtualHeadings;
			// The single defined type is swapped in definedTypes, and every type is swapped in
			// allTypes.
			addVirtualTypes(this.definedTypes, singleOption);
			for (Option type : allTypes)
			{
				addVirtualTypes(this.allTypes, type);

			}
		}
	}

	private void addVirtualTypes(Collection<Option> options, Option option)
	{
		// Removes the original option, then adds a requirement option with the same id and, unless
		// headings are disabled, a heading option whose id ends in "_no_text".
		options.remove(option);
		String name = option.getName();
		// A null or empty name selects the label variants that do not include a name.
		boolean hasName = name != null && !name.isEmpty();
		if (!this.disableVirtualHeadings)
		{
			final String headingLabel = hasName ? Localization.getString("reqif.headingLabelWithName", new String[] {name})
		        : Localization.getString("reqif.headingLabel");
			options.add(new Option(option.getId() + "_no_text", headingLabel));
		}
		final String requirementLabel = hasName ? Localization.getString("reqif.requirementLabelWithName", new String[] {name})
		        : Localization.getString("reqif.requirementLabel");
		options.add(new Option(option.getId(), requirementLabel));
	}

	private void addDefaultFields(Map<String, FieldDefinition> definitions)
	{
		// The option list is the definedTypes collection as it stands at this point, which is
		// after filtering but before virtual substitution.
		definitions.put("type",
		        new OptionFieldDefinition("type", Localization.getString("reqif.specObjectTypeLabel"), "option", true, false, this.definedTypes));
		definitions.put("attachments",
		        new FieldDefinition("attachments", Localization.getString("reqif.embeddedObjectsLabel"), "attachment", false, true));
		definitions.put("relations",
		        new OptionFieldDefinition("relations", Localization.getString("reqif.relationsLabel"), "relation", false, true,
		                this.specificationWrapper.loadRelationTypes()));
	}

	/**
	 * Check if there are any two types in the collection that have the same name.
	 * 
	 * <p>For now the ReqIF type names are not usable as identifiers.</p> 
	 * 
	 * @return <code>true</code> if there is any duplicate name in the collection.
	 */ 
	public final boolean hasColidingNames(@NotNull Collection<Option> allTypes)
	{
		Collection<String> typeNames = new HashSet<String>();
		for (Option type : allTypes)
		{
			// add returns false at the second occurrence of a name, so two types with null names
			// also count as colliding.
			if (!typeNames.add(type.getName()))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isUseVirtualHeading()
	{
		return this.useVirtualHeading;
	}

}
