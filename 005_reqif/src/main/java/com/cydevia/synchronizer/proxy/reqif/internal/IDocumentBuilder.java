package com.cydevia.synchronizer.proxy.reqif.internal;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for manipulating of data in to specification in ReqIF representation.
 */
public interface IDocumentBuilder
{
	/*
	 * Create the spectification.
	 * 
	 * @param specName the name of the specification to create
	 * @return
	 */
	@NotNull
	String createSpecification(@NotNull String specName);
	
	/*
	 * Creates a Type. 
	 * @param typeName name of the type to create
	 * @return ITypeBuilder to be used to set attributes of the type
	 */
	@NotNull
	ITypeBuilder createType(@NotNull String typeName);
	
	/**
	 * The result is nullable, so callers must handle the case where no type of this name exists.
	 */
	@Nullable
	public ITypeBuilder getType(@NotNull final String name);
	/*
	 * Creates a new Relation Type
	 * 
	 * @param relationName the name of the new relation
	 *  @param identifier id of the relation
	 * @return Identifier of the relation
	 */
	@NotNull
	String createRelationType(@NotNull String relationName,@NotNull String identifier);
	
	/*
	 * Builds new Document. After return from this method calls to this interface will not have any effect.
	 * 
	 * @return the InputStream with content of the document in ReqIf format
	 */
	@NotNull
	InputStream create();

	/**
	 * Builder for the values of one enumeration attribute, obtained from ITypeBuilder.
	 */
	public interface IEnumerationAttributeBuilder
	{
		@NotNull String getId();
		
		/*
		 * Adds new value to this enumeration
		 * 
		 * @param name Name of the new value.
		 * @return Identifier of the new value.
		 */
		String addValue(@NotNull String name);

	}

	/**
	 * Builder for the attributes of one type, returned by createType or getType.
	 */
	public interface ITypeBuilder
	{
		@NotNull String getId();
		
		/*
		 * Add new enumeration attribute to this type
		 * 
		 * @param attributeName name of the attribute 
		 * @param  attribute id of the attribute 
		 * @param allowMultiValues if this attribute allow multiple values selected.
		 * @return IEnumerationAttributeBuilder that can be used to add values to the enumeration
		 */
		@NotNull  IEnumerationAttributeBuilder addEnumerationAttribute(@NotNull String attributeName, @NotNull String attribute, boolean allowMultiValues);
		/**
		 * Adds simple Atttribute 
		 * @param attributeName
		 *            the name of the attribute to add.
		 * @param attributeID the identifier of the attribute to add.
		 * @return the identifier of newly created attribute
		 */
		@NotNull  String addAttribute(@NotNull String attributeName, @NotNull String attributeID);

		/**
		 * Adds default attribute to type
		 * 
		 * @param attributeName
		 *            the name of the attribute to add.
		 * @return if updated with the default attribute was successful.
		 */
		boolean addDefaultAttribute(@NotNull String attributeName);
		
		
		/**
		 * Get the enumeration attribute builder for the name of the attribute
		 * @param attributeName name of the enumeration attribute
		 * @return the builder to register values of the enumeration or <code>null</code> if the attribute is not of enumeration type.
		 */
		@Nullable IEnumerationAttributeBuilder getEnumerationAttribute(@NotNull String attributeName);

	}

	/**
	 * The result is nullable: callers must handle the case where no relation type matches both
	 * name and id, before relying on an identifier.
	 */
	@Nullable
	String getRelationTypeByName(@NotNull String name, @NotNull String id);
	


}
