/*
 * Adapts one ReqIF specification, chosen by the configured specification id, to the synchronizer
 * proxy: it reads spec objects into transfer items, applies creations, moves, attribute, relation
 * and attachment changes, and deletes objects. The constructor indexes the hierarchy and relations
 * once, and every later read and write goes through the specification wrapper and attribute
 * handler built there. Writes change only the in-memory document and set a dirty flag. The package
 * is written only when close is called. Foreign parent keys resolve only through ids recorded when
 * foreign-keyed items were created earlier in this proxy's lifetime.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.Attachment;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.CreateResult;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.ItemKey;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.reqif.IReqIfProxy;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandler;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.AbstractRichTextToXhtmlConverter;
import com.cydevia.synchronizer.proxy.reqif.internal.translators.AbstractXhtmlProcessor;
import com.cydevia.synchronizer.spi.AbstractProxy;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractReqIfProxy<T, U, V> extends AbstractProxy implements IReqIfProxy {
	@NotNull
	private final ReqIfConfiguration configuration;
	@NotNull
	protected final AbstractSpecificationWrapper<T, U, V> specificationWrapper;
	@NotNull
	protected final AttributeHandler<U, V> attributeHandler;
	@NotNull
	protected final IDocumentWrapper<? extends AbstractSpecificationWrapper<T, U, V>> documentWrapper;
	@NotNull
	protected final MetadataHelper metadataHelper;
	@NotNull
	private final IPackageHandler packageHandler;
	/**
	 * Null unless the package is an archive; in that case referenced-attachment updates are
	 * skipped.
	 */
	protected final AttachmentHelper attachmentHelper;
	@NotNull
	protected final ILogger logger;

	/**
	 * Set by a non-empty update batch and by every delete call; close writes the document only
	 * while this is true.
	 */
	protected boolean hasUpdate = false;

	/**
	 * Maps a foreign item id to the id of the spec object created for it. It lives as long as the
	 * proxy, so later batches can still resolve those parents.
	 */
	@NotNull
	private Map<String, String> resolvedForeignIds = new HashMap<String, String>();

	protected AbstractReqIfProxy(@NotNull final ReqIfConfiguration configuration, @NotNull final IPackageHandler packageHandler,
			@NotNull final AbstractXhtmlProcessor<V> xhtmlProcessor,
			@NotNull final IDocumentWrapper<? extends AbstractSpecificationWrapper<T, U, V>> documentWrapper, @NotNull ILogger logger) {
		this.configuration = configuration;
		this.documentWrapper = documentWrapper;
		this.specificationWrapper = documentWrapper.findSpecification(ObjectUtils.notNull(configuration.getSpecificationId()));
		metadataHelper = new MetadataHelper(specificationWrapper, logger, configuration.isDisableVirtualHeadings());
		// Loading the hierarchy fills the wrapper's position maps, which moveTo depends on, so it
		// must happen here before any update.
		Map<String, Hierarchy> hierarchyMap = specificationWrapper.loadHierarchy();
		AttributeHandler.AttributeHandlerContext attributeHandlerContext = new AttributeHandler.AttributeHandlerContext(hierarchyMap,
				specificationWrapper.loadRelations());
		attributeHandler = new AttributeHandler<U, V>(metadataHelper, xhtmlProcessor, attributeHandlerContext, logger);
		this.logger = logger;
		this.packageHandler = packageHandler;
		if (packageHandler.isArchive()) {
			attachmentHelper = new AttachmentHelper(packageHandler, logger, configuration.isDoorsCompatibilityMode());
		} else {
			attachmentHelper = null;
		}
	}

	@NotNull
	public abstract AbstractRichTextToXhtmlConverter<V> createRichTextToXhtml(boolean doorsCompatibilityMode,
			@NotNull AttachmentMap attachmentMap, @NotNull ILogger logger);

	@NotNull
	public final Collection<TransferItem> getScopeItems(@NotNull final Collection<String> keys) {
		// Keyed by id, so spec objects that share an id collapse to the last one visited.
		Map<String, TransferItem> items = new HashMap<String, TransferItem>();
		for (ISpecObjectWrapper<U, V> specObject : specificationWrapper.getSpecObjects()) {
			final TransferItem item = new TransferItem(specObject.getId());
			attributeHandler.loadAttributes(specObject, keys, item);
			items.put(item.getId(), item);
		}
		return items.values();
	}

	@NotNull
	public final Collection<TransferItem> getItems(@NotNull Collection<String> ids, @Nullable final Collection<String> keys) {
		// With no keys nothing is loaded at all, whatever ids are requested.
		if (keys == null) {
			return Collections.emptyList();
		}
		// Loads every object and then filters; removing through the values iterator drops entries
		// from the backing map. Requested ids that do not exist are simply absent from the result.
		Collection<TransferItem> unfilteredItems = getScopeItems(keys);
		Iterator<TransferItem> it = unfilteredItems.iterator();
		while (it.hasNext()) {
			TransferItem next = it.next();
			if (!ids.contains(next.getId())) {
				it.remove();
			}
		}
		return unfilteredItems;
	}

	@NotNull
	public List<UpdateResult> update(@NotNull final List<TransferItem> items) {
		// Once true it stays true; an empty batch leaves the flag as it was.
		hasUpdate = hasUpdate || !items.isEmpty();
		// Snapshot of the objects that exist before the batch; objects created while the batch
		// runs are not added to it.
		final Map<String, ISpecObjectWrapper<U, V>> specObjectMap = loadSpecObjectsMap();

		List<UpdateResult> results = new ArrayList<UpdateResult>(items.size());
		for (TransferItem item : items) {
			if (logger.isDebugEnabled()) {
				logger.debug("Processing " + item.getKey());
			}
			final UpdateResult result = updateItem(item, specObjectMap);
			results.add(result);
		}
		return results;
	}

	private Map<String, ISpecObjectWrapper<U, V>> loadSpecObjectsMap() {
		Map<String, ISpecObjectWrapper<U, V>> specObjectMap = new HashMap<String, ISpecObjectWrapper<U, V>>();
		for (ISpecObjectWrapper<U, V> specObjectWrapper : specificationWrapper.getSpecObjects()) {
			specObjectMap.put(specObjectWrapper.getId(), specObjectWrapper);
		}
		return specObjectMap;
	}

	/**
	 * Binds one target spec object to its result. A null specObject means creation failed, and
	 * update then returns the CreateResult with its error and changes nothing.
	 */
	private class UpdateHelper {
		private final ISpecObjectWrapper<U, V> specObject;
		private final UpdateResult result;
		private final boolean create;

		public UpdateHelper(ISpecObjectWrapper<U, V> specObject, UpdateResult result, boolean create) {
			this.specObject = specObject;
			this.result = result;
			this.create = create;
		}

		public UpdateResult update(@NotNull final TransferItem item, @Nullable final Hierarchy hierarchy) {
			if (specObject != null) {
				// Hierarchy runs before content; a failure here is recorded, and the content is
				// still applied.
				try {
					updateHierarchy(result, specObject, hierarchy);
				} catch (Exception e) {
					logger.error("Unexpected error updating hierarchy", e);
					result.addError("hierarchy", "Unexpected error updating hierarchy: " + e.toString());
				}
				updateContent(item);
				specObject.setLastChanged(XmlCalendarHelper.now());
			}
			return result;
		}

		private void updateHierarchy(@NotNull UpdateResult result, @NotNull ISpecObjectWrapper<U, V> specObject,
				@Nullable Hierarchy hierarchy) {
			// A null hierarchy leaves the object where it is.
			if (hierarchy != null) {
				final ItemKey parentKey = hierarchy.getParentKey();
				final String parentId;
				// A null parent means the root list, which the wrapper stores under the null key.
				if (parentKey == null) {
					parentId = null;
				} else if (parentKey.isForeign) {
					parentId = resolvedForeignIds.get(parentKey.id);
					// An existing item keeps its place; a new item falls through with a null
					// parent, so it still lands at the root.
					if (parentId == null) {
						result.addError("hierarchy", "Unresolved foreign key " + parentKey.id);
						if (!create) {
							return;
						}
					}
				} else {
					parentId = parentKey.id;
				}
				// moveTo may return an error and still have moved the object, for example when it
				// clamps a position that is too large.
				final String error = specificationWrapper.moveTo(specObject.getId(), parentId, hierarchy.getPosition());
				if (error != null) {
					result.addError("hierarchy", error);
				}
			}
		}

		private void updateContent(@NotNull final TransferItem item) {
			final AttachmentMap attachmentMap = new AttachmentMap(specObject.getId());
			// Collects the attachments referenced by the attributes this item changes, keyed under
			// the object's id.
			attributeHandler.collectReferencedAttachments(specObject, item.getValues().keySet(), attachmentMap);
			AbstractRichTextToXhtmlConverter<V> richTextToXhtml = createRichTextToXhtml(configuration.isDoorsCompatibilityMode(),
					attachmentMap, logger);
			// Removing attachments and relations from the values keeps updateAttributes from
			// treating them as attributes; this changes the caller's item.
			CollectionUpdate<Attachment> attachments = (CollectionUpdate<Attachment>) item.getValues().remove("attachments");
			// The old XHTML values must be read before updateAttributes overwrites them. They are
			// read only when the converter embeds attachments, and null here skips the embedded
			// step.
			Map<String, V> oldXhtmlValues = richTextToXhtml.isEmbedAttachments() ? attributeHandler.loadXhtmlValues(specObject) : null;
			CollectionUpdate<Relation> relations = (CollectionUpdate<Relation>) item.getValues().remove("relations");
			if (relations != null) {
				specObject.updateRelations(relations, result);
			}
			// Order matters: attributes first, then embedded attachments, which compare the old
			// snapshot with the new values, then referenced attachments.
			updateAttributes(item, richTextToXhtml);
			updateEmbeddedAttachments(item, attachments, oldXhtmlValues);
			updateAttachments(attachments, attachmentMap);
		}

		private void updateEmbeddedAttachments(@NotNull final TransferItem item, @Nullable CollectionUpdate<Attachment> attachments,
				@Nullable Map<String, V> oldXhtmlValues) {
			if (oldXhtmlValues != null) {
				try {
					Collection<String> errors = attributeHandler.updateEmbeddedAttachments(specObject, attachments, oldXhtmlValues,
							item.getValues().keySet());
					for (String error : errors) {
						result.addError("attachments", error);
					}
				} catch (Exception e) {
					logger.error("Unexpected error updating embedded objects.", e);
					result.addError("attachments", "Unexpected error updating embedded objects: " + e.toString());
				}
			}
		}

		private void updateAttributes(@NotNull final TransferItem item, @NotNull AbstractRichTextToXhtmlConverter<V> richTextToXhtml) {
			for (Map.Entry<String, Object> entry : item.getValues().entrySet()) {
				String attributeId = entry.getKey();
				// Type applies only at creation, and hierarchy is handled by updateHierarchy.
				if (!attributeId.equals("type") && !attributeId.equals("hierarchy")) {
					attributeHandler.updateAttribute(specObject, attributeId, entry.getValue(), result, richTextToXhtml);
				}
			}
		}

		private void updateAttachments(@Nullable CollectionUpdate<Attachment> attachments, @NotNull final AttachmentMap attachmentMap) {
			if (attachments != null && attachmentHelper != null) {
				try {
					attachmentHelper.updateAttachments(attachments, attachmentMap);
				} catch (Exception e) {
					logger.error("Unexpected error updating referenced objects.", e);
					result.addError("attachments", "Unexpected error updating referenced objects: " + e.toString());
				}
			}
		}

	}

	@NotNull
	private UpdateResult updateItem(@NotNull final TransferItem item, @NotNull final Map<String, ISpecObjectWrapper<U, V>> specObjectMap) {
		UpdateHelper updateHelper = loadUpdateHelper(item, specObjectMap);

		Hierarchy hierarchy = item.getHierarchy();

		// Appends at the end of the root list: with 4 root nodes the position is 4.
		if (updateHelper.create && hierarchy == null) {
			logger.error("Received new item without hierarchy, that is not expected to happen. "
					+ "Item will be added below root.");
			hierarchy = new Hierarchy(null, specificationWrapper.getRootHierarchies().size());
		}

		return updateHelper.update(item, hierarchy);
	}

	private UpdateHelper loadUpdateHelper(TransferItem item, final Map<String, ISpecObjectWrapper<U, V>> specObjectMap) {
		UpdateHelper updateHelper;
		String type = (String) item.getValue("type");
		if (item.getId() == null) {
			updateHelper = create(item, type);
		} else {
			ISpecObjectWrapper<U, V> specObject = specObjectMap.get(item.getId());
			// An id that is not in the specification creates a new object that keeps that id.
			if (specObject == null) {
				updateHelper = create(item, type);
			} else {
				UpdateResult result = UpdateResult.success();
				updateHelper = new UpdateHelper(specObject, result, false);
				// The type error is recorded, but the other values are still applied.
				if (type != null) {
					result.addError("type", "Type is read-only.");
				}
			}
		}
		return updateHelper;
	}

	private UpdateHelper create(@NotNull final TransferItem item, @Nullable String type) {
		ISpecObjectWrapper<U, V> specObject = null;
		CreateResult result;
		if (type == null) {
			result = new CreateResult(null, "Can't create SpecObject without type.");
		} else {
			try {
				// Only a trailing "_no_text" is stripped, so "REQ_no_text" becomes "REQ". The item
				// id, possibly null, is passed on as the override id.
				specObject = specificationWrapper.createSpecObjectWrapper(type.replaceFirst("_no_text$", ""), item.getId());
				// Recorded so that later items naming this foreign key as parent can resolve it.
				if (item.getKey().isForeign) {
					resolvedForeignIds.put(item.getKey().id, specObject.getId());
				}
				result = new CreateResult(specObject.getId(), null);
			} catch (SynchronizationException e) {
				result = new CreateResult(null, e.getMessage());
			} catch (Exception e) {
				logger.error("Unexpected error creating spec object.", e);
				result = new CreateResult(null, "Unexpected error creating spec object: " + e.getMessage());
			}
		}
		// Marked as a creation even when it failed, and then specObject is null.
		return new UpdateHelper(specObject, result, true);
	}

	@Override
	@Nullable
	public final Collection<FieldDefinition> getDefinedFields(@Nullable final String typeId) {
		if (typeId == null) {
			return null;
		}
		return metadataHelper.getDefinedFields(typeId);
	}

	@Override
	@NotNull
	public final Collection<Option> getDefinedTypes() {
		return metadataHelper.getDefinedTypes();
	}

	public boolean isHierarchySupported() {
		return true;
	}

	public final void close() {
		try {
			// The flag is cleared only after a successful write; if the write throws, the
			// exception propagates after the package handler is closed.
			if (hasUpdate) {
				updateContent();
				hasUpdate = false;
			}
		} finally {
			// The package handler is closed in every case; an IOException while closing is logged,
			// not thrown.
			try {
				packageHandler.close();
			} catch (final IOException e) {
				logger.error("Failed to close package handler.", e);
			}
		}
	}

	private void updateContent() {
		// Set before serialisation so the written document carries the new time.
		documentWrapper.setCreationTime(XmlCalendarHelper.now());
		try {
			// The handler calls run in sequence: start, open the document entry, write it, close
			// the entry, finish, then save.
			packageHandler.startUpdate();
			OutputStream update = packageHandler.updateEntry(configuration.getDocumentName());
			documentWrapper.writeTo(update);
			packageHandler.closeEntry();
			packageHandler.finishUpdate();
			packageHandler.save();
		} catch (IOException e) {
			throw new SynchronizationException("Failed to update ReqIF content.", e);
		}
	}

	@NotNull
	public Collection<Option> getDefinedTypes(@NotNull final Collection<String> requiredTypes) {
		final Collection<Option> definedTypes = getDefinedTypes();
		final Set<String> usedIds = new HashSet<String>();
		for (final Option opt : definedTypes) {
			usedIds.add(opt.getId());
		}
		// Required ids already listed are skipped, and ids that metadataHelper has no option for
		// are ignored. The rest are added to the collection that getDefinedTypes returned.
		for (final String required : requiredTypes) {
			if (!usedIds.contains(required)) {
				final Option option = metadataHelper.getOptionForId(required);
				if (option != null) {
					definedTypes.add(option);
				}
			}
		}
		return definedTypes;
	}

	public boolean hasNonSynchronizableFields() {
		return false;
	}

	@NotNull
	public List<UpdateResult> delete(@NotNull List<String> ids) {
		List<UpdateResult> results = new ArrayList<>();
		for (String id : ids) {
			results.add(specificationWrapper.deleteSpecObject(id) ? UpdateResult.success()
					: new UpdateResult("Could not delete requirement " + id + ". It is missing in the specification"));
		}
		// Set whatever the outcome, even for an empty list, so close rewrites the document after
		// any delete call.
		hasUpdate = true;

		return results;
	}

	@Override
	@Nullable
	public String getSpecificationName() {
		return specificationWrapper.getSpecificationName();
	}

	@Nullable
	public String getTargetName() {
		String specificationName = getSpecificationName();
		// Falls back to the configured id, giving for example "Specification 'S1'" when the
		// specification has no name.
		return String.format("Specification '%s'", specificationName == null ? configuration.getSpecificationId() : specificationName);
	}
}
