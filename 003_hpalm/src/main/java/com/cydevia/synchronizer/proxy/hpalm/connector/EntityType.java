/*
 * Describes each HP ALM entity kind the connector handles. For each kind it holds the REST type
 * name, the query filter for an id, the prefix used in transfer item ids, the format of a browser
 * deep link, and a parent type. fromId and fromType search the constants in declaration order, and
 * the create methods build ids and URLs from the stored formats.
 */
package com.cydevia.synchronizer.proxy.hpalm.connector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum EntityType
{
	/**
	 * The four-argument constructor makes REQUIREMENT and TEST_FOLDER their own parent; DEFECT
	 * passes null, and TEST names TEST_FOLDER.
	 */
	REQUIREMENT	("id[%s]", "requirement",	"REQ", "Requirements?Action=FindRequirement&ReqID=%s"),
	DEFECT		("bug-id[%s]", "defect",	"DEF", "Defects?Action=FindDefect&DefectID=%s",null),
	TEST_FOLDER ("UNDEFINED", "test-folder","UNDEFINED", "UNDEFINED"),
	/**
	 * After String.format, the doubled percent sign stays as a literal %20 in the link.
	 */
	TEST		("id[%s]", "test",			"TES", "Test%%20Plan?Action=FindTest&TestID=%s", TEST_FOLDER);

	/**
	 * The four placeholders are protocol, project, domain and server, in that order; the
	 * type-specific part adds the fifth, which is the id.
	 */
	private static final String BASE_ITEM_URL_FORMAT = "%s://%s.%s.%s";
	@NotNull
	private final String idFilterFormat;
	@NotNull
	private final String name;
	@NotNull
	private final String idPrefix;
	@NotNull
	private final String itemUrlFormat;
	@Nullable
	private final EntityType parentType;

	@Nullable
	public static EntityType fromId(@NotNull final String transferItemId)
	{
		for (final EntityType entityType : EntityType.values())
		{
			if (transferItemId.startsWith(entityType.idPrefix))
			{
				return entityType;
			}
		}
		return null;
	}

	@Nullable
	public static EntityType fromType(@NotNull final String type)
	{
		for (final EntityType entityType : EntityType.values())
		{
			if (type.equals(entityType.name))
			{
				return entityType;
			}
		}
		return null;
	}

	private EntityType(@NotNull final String idFilterFormat, @NotNull final String name, @NotNull final String idPrefix, @NotNull final String itemUrlFormat, @Nullable final EntityType parentType)
	{
		this.idFilterFormat = idFilterFormat;
		this.name = name;
		this.idPrefix = idPrefix;
		this.itemUrlFormat = BASE_ITEM_URL_FORMAT + itemUrlFormat; // This is used by String.format, thus the protocol, project, domain and server placeholders have to be added before the item specific url
		this.parentType = parentType;
	}


	private EntityType(@NotNull final String idFilterFormat, @NotNull final String name, @NotNull final String idPrefix, @NotNull final String itemUrlFormat)
	{
		this.idFilterFormat = idFilterFormat;
		this.name = name;
		this.idPrefix = idPrefix;
		this.itemUrlFormat = BASE_ITEM_URL_FORMAT + itemUrlFormat;
		this.parentType = this;
	}

	/**
	 * For DEFECT and id "12" this gives "bug-id[12]".
	 */
	public String getFilterForId(final String id)
	{
		return String.format(this.idFilterFormat, id);
	}

	public String getName() {
		return name;
	}

	/**
	 * For DEFECT and hpId "12" this gives "DEF-12", which fromId maps back to DEFECT.
	 */
	@NotNull
	public String createTransferItemId(@NotNull final String hpId)
	{
		return this.idPrefix + "-" + hpId;
	}

	@NotNull
	public String createTransferItemId(final int hpId)
	{
		return this.createTransferItemId(String.valueOf(hpId));
	}

	@NotNull
	public String createItemUrl(@NotNull final String url, @NotNull final String domain, @NotNull final String project, @NotNull final String hpId)
	{
		final String protocol = url.startsWith("http:") ? "td" : "tds";
		return String.format(this.itemUrlFormat, protocol, project, domain, url.replaceAll("^http(s)?://", "").replaceAll("/?$", "/"), hpId);
	}

	@Nullable
	public EntityType getParentType()
	{
		return parentType;
	}
}
