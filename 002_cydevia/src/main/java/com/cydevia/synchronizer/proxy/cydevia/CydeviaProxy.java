/*
 * Reads and writes the work items of one tracker project for the synchronizer, optionally limited
 * to the items of one document (module). The constructor logs in a subject, checks the scope
 * query, and loads the document, its structure link role, its title item, the field metadata and
 * the allowed item types. Every later call relies on that state. Reads (getItems, getScopeItems)
 * run in one transaction and turn each work item into a TransferItem through loadValues and
 * loadSingleValue; rich-text images and document attachments are rewritten on the way out. Writes
 * (update) split the items into chunks, each committed in its own transaction by CommitAction,
 * which creates or updates every item through updateContent. The delete method detaches items from
 * their modules and saves each touched module once. The document, titleId, existingLayouts and
 * hasNonSynchronizableFields are shared by all of these paths.
 */
package com.cydevia.synchronizer.proxy.cydevia;

import com.google.common.collect.Lists;
import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IImgUrlFactory;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IHyperlinkRoleOpt;
import com.cydevia.alm.tracker.model.IHyperlinkStruct;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.AttachmentsServlet;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.security.FieldReadDeniedContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.TransactionalExecutor;
import com.cydevia.synchronizer.model.Attachment;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.CreateResult;
import com.cydevia.synchronizer.model.Duration;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.Hierarchy;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.Relation;
import com.cydevia.synchronizer.model.TestSteps;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.cydevia.internal.FindDocument;
import com.cydevia.synchronizer.proxy.cydevia.internal.HierarchyHandler;
import com.cydevia.synchronizer.proxy.cydevia.internal.LoadTitleAction;
import com.cydevia.synchronizer.proxy.cydevia.model.Comment;
import com.cydevia.synchronizer.proxy.cydevia.model.Hyperlink;
import com.cydevia.synchronizer.proxy.cydevia.model.CydeviaDurationHelper;
import com.cydevia.synchronizer.proxy.cydevia.model.TestStepConverter;
import com.cydevia.synchronizer.spi.AbstractProxy;
import com.cydevia.synchronizer.spi.translators.RichTextUtils;

import java.io.InputStream;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Item ids exchanged with the synchronizer have the form projectId/workItemId; projectPrefix is
 * added to or stripped from that form, and ids that do not carry it are treated as foreign on
 * update.
 */
public class CydeviaProxy extends AbstractProxy implements ICydeviaProxy {

	/**
	 * Resolves to {caption:$1}, where $1 is the first capture group of the caption patterns in
	 * processHtml (the data-sequence value); transformCaptions turns such markers back into spans
	 * on write.
	 */
	private static final String CAPTION_REPLACEMENT = "{caption:" + "$" + "1}";
	public static final String TYPE_HEADING = "heading";
	/**
	 * Marks attachments that belong to the document rather than to the work item;
	 * updateAttachments never deletes names with this prefix, and rich-text image URLs with it map
	 * back to attachment: links.
	 */
	private static final String DOCUMENT_ATTACHMENT_PREFIX = "DOCATTACHMENT_";
	public static final String TYPE_HYPERLINK = "cydevia:hyperlink";

	/**
	 * Runs one chunk of transfer items inside a single transaction, creating items without an id
	 * and updating the rest; each item's failure becomes its own result, so one bad item does not
	 * abort the chunk.
	 */
	private class CommitAction implements PrivilegedAction<List<UpdateResult>> {
		private final List<TransferItem> chunk;
		private final HierarchyHandler hierarchyHandler;
		/**
		 * Number of results produced by earlier chunks; it is used only to make the progress
		 * message count across the whole update.
		 */
		private final int itemsProcessedOverall;
		private final int allItemsSize;

		private CommitAction(List<TransferItem> chunk, HierarchyHandler hierarchyHandler, int allItemsSize,
				int itemsProcessedOverall) {
			this.chunk = chunk;
			this.hierarchyHandler = hierarchyHandler;
			this.allItemsSize = allItemsSize;
			this.itemsProcessedOverall = itemsProcessedOverall;
		}

		public List<UpdateResult> run() {
			long start = System.currentTimeMillis();
			List<UpdateResult> chunkResults = new ArrayList<>();
			for (TransferItem transferItem : this.chunk) {

				// A null id means the item does not exist on this side yet.
				if (transferItem.getId() == null) {
					createItem(this.hierarchyHandler, chunkResults, transferItem);
				} else {
					updateItem(this.hierarchyHandler, chunkResults, transferItem);
				}
				// Progress is logged at most once per 300000 ms (five minutes) of work within a
				// chunk; resetting start makes the next message wait another full interval.
				if (System.currentTimeMillis() - start > 300000L) {
					start = System.currentTimeMillis();
					CydeviaProxy.this.logger.info(String.format("Processed %s of %s items.", new Object[]{
							Integer.valueOf(chunkResults.size() + this.itemsProcessedOverall),
							Integer.valueOf(this.allItemsSize)}));
				}

			}

			// Document changes made while processing the chunk are saved once at its end, inside
			// the same transaction, and then forget() is called, as update() also does before the
			// first chunk.
			if (CydeviaProxy.this.document != null) {
				CydeviaProxy.this.document.save();
				CydeviaProxy.this.document.forget();
			}
			return chunkResults;
		}

		private void updateItem(HierarchyHandler hierarchyHandler, List<UpdateResult> chunkResults,
				TransferItem transferItem) {
			try {
				if (CydeviaProxy.this.document == null) {
					chunkResults.add(CydeviaProxy.this.updateWorkItem(transferItem, hierarchyHandler));
				} else {
					// The whole document tree is walked again for each updated item, so the frozen
					// check always sees the structure as it is at that moment in the chunk.
					Map<String, IModule.IStructureNode> documentItems = CydeviaProxy.this.collectDocumentItems();
					IModule.IStructureNode node = documentItems.get(transferItem.getId());
					// A document item whose work item has a non-null revision is reported as
					// frozen and left untouched; items not found in the document go through
					// updateWorkItem, which may add them to it.
					if (node == null || node.getWorkItem().getRevision() == null) {
						chunkResults.add(CydeviaProxy.this.updateWorkItem(transferItem, hierarchyHandler));
					} else {
						chunkResults.add(new UpdateResult("Can't update frozen Work Item."));
						CydeviaProxy.this.logger.debug(String.format("Can't update frozen Work Item %s in document %s.",
								new Object[]{node.getWorkItem().getId(), CydeviaProxy.this.document.getId()}));
					}
				}
			} catch (Exception e) {
				chunkResults.add(new UpdateResult("Unexpected error.", e));
			}
		}

		private void createItem(HierarchyHandler hierarchyHandler, List<UpdateResult> chunkResults,
				TransferItem transferItem) {
			try {
				// Removing "type" from the values both passes it as the creation type and keeps
				// updateContent from writing it as an ordinary field; note that this changes the
				// TransferItem itself.
				chunkResults.add(
						CydeviaProxy.this.createWorkItem(transferItem, hierarchyHandler, (String) transferItem
								.getValues().remove("type")));
			} catch (Exception e) {
				// The null id tells the caller that no item could be created.
				chunkResults.add(new CreateResult(null, "Unexpected error.", e));
			}
		}
	}

	/**
	 * Collects the ids of work item types the document allows; without a document the set is
	 * empty.
	 */
	private final class LoadExistingWItypes implements PrivilegedAction<HashSet<String>> {
		public HashSet<String> run() {
			HashSet<String> result = new HashSet<>();
			if (CydeviaProxy.this.document != null) {
				for (ITypeOpt layout : CydeviaProxy.this.document.getAllowedWITypes()) {
					result.add(layout.getId());
				}
			}
			return result;
		}
	}

	/**
	 * Only constructed when a document exists; the returned role marks the document's own
	 * structure links, which loadRelation then leaves out.
	 */
	private final class LoadStructureRole implements PrivilegedAction<ILinkRoleOpt> {
		public ILinkRoleOpt run() {
			return CydeviaProxy.this.document.getStructureLinkRole();
		}
	}

	/**
	 * Item URL outside documents: %1$s is the project and %3$s the item id. Argument 2 is not
	 * referenced, so loadUrl can pass the same three arguments to either format.
	 */
	private static final String ITEM_URL_FOMAT = new StringBuilder(String.valueOf(System.getProperty("base.url")))
			.append("/cydevia/#/project/%1$s/workitem?id=%3$s").toString();
	/**
	 * Document URL: %2$s is the folder-and-name path built in loadUrl, and the item is given as
	 * the selection.
	 */
	private static final String DOCUMENT_URL_FOMAT = new StringBuilder(String.valueOf(System.getProperty("base.url")))
			.append("/cydevia/#/project/%1$s/wiki/%2$s?selection=%3$s").toString();

	private final ITrackerService trackerService;
	private final ITrackerProject project;
	/**
	 * Either the configured query wrapped in parentheses or the match-all query *:*; in document
	 * mode it is ANDed with id lists in getScopeItems.
	 */
	private String scopeQuery;
	private final Subject subject;
	private final TransactionalExecutor executor;
	private final String projectPrefix;
	private final IModule document;
	private final CydeviaDurationHelper durationHelper;
	private final ILogger logger;
	/**
	 * Unique id (projectId/id) of the document's title item when it is used as the hierarchy root;
	 * it is excluded from scope results and hidden as a parent in loadHierarchy.
	 */
	private String titleId;
	/**
	 * Type ids that already have a rendering layout or are allowed in the document, plus
	 * "heading"; defineLayoutIfMissing adds each type it lays out.
	 */
	private Collection<String> existingLayouts = new HashSet<>();
	private final ILinkRoleOpt ignoreRole;
	private final MetadataHelper metadataHelper;
	@NotNull
	private final String urlFormat;
	/**
	 * Set once any field could not be read because of permissions and never reset, so it reports
	 * on all reads made through this proxy.
	 */
	private boolean hasNonSynchronizableFields;

	public CydeviaProxy(CydeviaProxyConfiguration configuration, TransactionalExecutor transactionalExecutor,
			ILogger logger, CydeviaDurationHelper durationHelper, ISecurityService securityService,
			ITrackerService trackerService) {
		// The subject must be assigned before any transaction is started, because loadDocument and
		// every loader action below run with this.subject.
		String projectId = configuration.getProject();
		String query = configuration.getQuery();
		String documentName = configuration.getDocument();
		String space = configuration.getSpace();

		this.trackerService = trackerService;
		this.executor = transactionalExecutor;
		this.project = trackerService.getTrackerProject(projectId);
		this.logger = logger;

		String userAccountVaultKey = configuration.getAccountVaultKey();
		// Uses either the caller's own subject or a login from the account vault; a missing vault
		// key is rejected before any login is tried.
		if (configuration.isUseCurrentUser()) {
			this.subject = securityService.getCurrentSubject();
		} else if (userAccountVaultKey == null || userAccountVaultKey.isEmpty()) {
			throw new SynchronizationException(Localization.getString("synchronizer.cydevia.noAccontVaultKey"));
		} else {
			try {
				this.subject = securityService.loginUserFromVault(userAccountVaultKey, "Cydevia Proxy");
			} catch (Exception e) {
				throw new SynchronizationException(Localization.getString("synchronizer.cydevia.loginFailed",
						new String[]{userAccountVaultKey, e.getMessage()}));
			}
		}
		if (query != null && !query.isEmpty()) {
			try {
				// The query is run once only to check that it is valid; the result is discarded,
				// and any failure is reported as an invalid query.
				this.project.queryWorkItems(query, null);
				// The parentheses keep the query's own operators grouped when it is later combined
				// with AND.
				this.scopeQuery = new StringBuilder("(").append(query).append(")").toString();
			} catch (Exception e) {
				throw new SynchronizationException(
						Localization.getString("synchronizer.cydevia.invalidQuery", new String[] {query}));
			}
		}else {
			this.scopeQuery = "*:*";
		}

		// Null when document name or space is missing; a named document that cannot be found
		// throws instead of falling back to project mode.
		this.document = loadDocument(transactionalExecutor, trackerService, documentName, space);
		this.urlFormat = this.document == null ? ITEM_URL_FOMAT : DOCUMENT_URL_FOMAT;
		// The structure role is ignored only when a document exists and the option is set;
		// otherwise ignoreRole is null.
		if (this.document != null && configuration.isIgnoreStructureLinks()) {
			try {
				this.ignoreRole = this.executor.doInTransaction(this.subject, new LoadStructureRole());
			} catch (Exception e) {
				throw new SynchronizationException("Failed to load structure link role.", e);
			}
		} else {
			this.ignoreRole = null;
		}
		if (this.document != null && configuration.isUseTitleAsRoot()) {
			try {
				// Built in the same projectId/id form as getUniqueId, so it can be compared
				// directly with the ids of loaded items.
				this.titleId = new StringBuilder(String.valueOf(projectId)).append("/").append(
						this.executor.doInTransaction(this.subject, new LoadTitleAction(this.document)))
						.toString();
			} catch (Exception e) {
				throw new SynchronizationException("Failed to load document title.", e);
			}
		} else {
			this.titleId = null;
		}
		// The helper is itself run as a transaction action to load field and type definitions; its
		// last argument is the negation of canDefineLayouts.
		this.metadataHelper = new MetadataHelper(trackerService, this.project, this.document, this.ignoreRole,
				!configuration.isCanDefineLayouts());
		try {
			transactionalExecutor.doInTransaction(this.subject, this.metadataHelper);
		} catch (Exception e) {
			throw new SynchronizationException("Failed to load metdata.", e);
		}
		// For example, project "proj" gives the prefix "proj/".
		this.projectPrefix = new StringBuilder(String.valueOf(projectId)).append("/").toString();
		this.durationHelper = durationHelper;

		try {
			this.existingLayouts = (Collection) transactionalExecutor.doInTransaction(this.subject,
					new LoadExistingWItypes());
		} catch (Exception e) {
			throw new SynchronizationException("Failed to load existing layouts.", e);
		}
		// "heading" always counts as existing, so defineLayoutIfMissing never creates a layout for
		// it.
		this.existingLayouts.add(TYPE_HEADING);
	}

	/**
	 * Both name and space must be non-empty to enter document mode; otherwise null is returned and
	 * the proxy works on the whole project.
	 */
	private IModule loadDocument(TransactionalExecutor transactionalExecutor, ITrackerService trackerService,
			String documentName, String space) {
		if ((documentName != null) && (!documentName.isEmpty()) && (space != null) && (!space.isEmpty())) {
			IModule findDocument;
			try {
				findDocument = transactionalExecutor.doInTransaction(this.subject,
						new FindDocument(this.project, space, documentName, trackerService));
			} catch (Exception e) {
				throw new SynchronizationException("Unexpected error loading document.", e);
			}
			if (findDocument == null) {
				throw new SynchronizationException(Localization.getString("synchronizer.cydevia.invalidDocument",
						new String[]{documentName, space}));
			}
			return findDocument;
		}
		return null;
	}

	/**
	 * The keys collection is changed here ("attachments" is removed), which is why
	 * loadTransferItem passes a private copy.
	 */
	private void loadTransferItemContent(IWorkItem workItem, TransferItem transferItem, Collection<String> keys) {
		ITypeOpt type = workItem.getType();
		if (type == null) {
			throw new SynchronizationException("Can't load content for Work Item without type");
		}
		Map<String, FieldDefinition> typeDefinitions = this.metadataHelper.getDefinedFields(type.getId());
		// An item whose type has no definitions is logged and left with only its id in the
		// TransferItem.
		if (typeDefinitions == null) {
			this.logger.error(String.format("Can't load content for %s - unknown type %s.",
					new Object[]{workItem.getId(), type.getId()}));
			return;
		}
		Collection<Attachment> documentAttachments = null;
		// Removing "attachments" keeps loadValues from treating it as a field; the non-null set
		// also tells processHtml to collect document attachments referenced in rich text.
		if (keys.remove("attachments")) {
			documentAttachments = new HashSet<>();
		}

		loadValues(workItem, transferItem, keys, typeDefinitions, documentAttachments);

		// Must come after loadValues, because rich-text processing fills documentAttachments with
		// the document attachments to be merged in.
		if (documentAttachments != null) {
			loadAttachments(workItem, transferItem, documentAttachments);
		}

		// Running after loadValues means the computed URL replaces anything loadValues stored
		// under the same key.
		if (keys.contains(IProxy.FIELD_ITEM_URL.getKey())) {
			loadUrl(workItem, transferItem);
		}
	}

	/**
	 * Builds the document part from the folder and name: folder "_default" with name "Plan" gives
	 * "Plan", and folder "Specs" gives "Specs/Plan", each part URL-encoded.
	 */
	private void loadUrl(@NotNull IWorkItem workItem, @NotNull TransferItem transferItem) {
		String documentPart;
		if (this.document != null) {
			String moduleFolder = this.document.getModuleFolder();
			documentPart = new StringBuilder(String.valueOf(moduleFolder
					.equals("_default") ? ""
							: new StringBuilder(String.valueOf(HTMLHelper.encodeURLPart(moduleFolder))).append("/")
									.toString()))
											.append(HTMLHelper.encodeURLPart(this.document.getModuleName()))
											.toString();
		} else {
			documentPart = null;
		}
		transferItem.put(IProxy.FIELD_ITEM_URL.getKey(),
				String.format(this.urlFormat, new Object[]{this.project.getId(), documentPart, workItem.getId()}));
	}

	/**
	 * Unreadable keys get no entry at all, not even null, and each one produces a warning using
	 * the field's label when it is defined.
	 */
	private void loadValues(@NotNull IWorkItem workItem, @NotNull TransferItem transferItem,
			@NotNull Collection<String> keys, @NotNull Map<String, FieldDefinition> typeDefinitions,
			@Nullable Collection<Attachment> documentAttachments) {
		List<String> nonReadableKeys = new ArrayList<>();
		for (String key : keys) {
			// The permission check comes first, so even "hierarchy" is skipped when its key cannot
			// be read.
			if (!workItem.can().readKey(key)) {
				nonReadableKeys.add(key);
			} else {
				Object transferItemValue = null;
				// Hierarchy is computed from the document structure only in document mode; without
				// a document the key goes through loadValue like any other.
				if ("hierarchy".equals(key) && this.document != null) {
					transferItemValue = loadHierarchy(workItem);
				} else {
					transferItemValue = loadValue(key, workItem, documentAttachments, typeDefinitions);
				}
				transferItem.getValues().put(key, transferItemValue);
			}
		}
		if (!nonReadableKeys.isEmpty()) {
			for (String key : nonReadableKeys) {
				FieldDefinition definition = typeDefinitions.get(key);
				this.logger.warn(new StringBuilder("The field '")
						.append(definition == null ? key : definition.getLabel())
						.append("' cannot be synchronized due to limited permissions.").toString());
			}
			this.hasNonSynchronizableFields = true;
		}
	}

	/**
	 * Returns null for undefined fields and null values. For multi-valued fields, elements that
	 * convert to null are dropped, so the list may be shorter than the source or empty.
	 */
	@Nullable
	private Object loadValue(@NotNull String key, @NotNull IWorkItem workItem,
			@Nullable Collection<Attachment> documentAttachments,
			@NotNull Map<String, FieldDefinition> typeDefinitions) {
		Object transferItemValue = null;
		Object value = workItem.getValue(key);
		FieldDefinition definition = typeDefinitions.get(key);
		if (definition == null || value == null) {
			return transferItemValue;
		}
		if (definition.isMultiValued()) {
			Collection<Object> transferItemValues = new ArrayList<>();
			Collection<?> values = (Collection<?>) value;
			for (Object singleValue : values) {
				Object loadedValue = loadSingleValue(singleValue, definition.getType(), workItem, documentAttachments);
				if (loadedValue != null) {
					transferItemValues.add(loadedValue);
				}
			}

			transferItemValue = transferItemValues;
		} else {
			transferItemValue = loadSingleValue(value, definition.getType(), workItem, documentAttachments);
		}
		return transferItemValue;
	}

	/**
	 * Returns the parent's unique id and the node's index among its siblings, for example
	 * ("proj/7", 2) for the third child of proj/7; the parent id is null at top level or under the
	 * title item.
	 */
	@Nullable
	private Object loadHierarchy(@NotNull IWorkItem workItem) {
		IModule.IStructureNode node = this.document.getStructureNodeOfWI(workItem);
		if (node != null) {
			IWorkItem parent = node.getParent().getWorkItem();
			// The position is taken from the parent's current child list, so it reflects the
			// document as loaded in this transaction.
			int position = node.getParent().getChildren().indexOf(node);
			return new Hierarchy(
					parent == null || getUniqueId(parent).equals(CydeviaProxy.this.titleId) ? null
							: getUniqueId(parent),
					position);
		}
		return null;
	}

	/**
	 * Work item attachments keep their file names, and document attachments get DOCATTACHMENT_ in
	 * front; the LinkedHashSet keeps work item attachments first.
	 */
	private void loadAttachments(@NotNull IWorkItem workItem, @NotNull TransferItem transferItem,
			@NotNull Collection<Attachment> documentAttachments) {
		try {
			Collection<Attachment> result = new LinkedHashSet<>();
			Collection<IAttachmentBase> attachments;
			// The read is wrapped in a FieldReadDeniedContext that is closed right after the call;
			// the permission check below only logs a warning and does not stop the copy.
			try (FieldReadDeniedContext fieldReadDeniedContext = new FieldReadDeniedContext()) {
				attachments = workItem.getAttachments();
			}
			if (!workItem.can().readKey("attachments")) {
				this.logger.warn("The field 'Attachments' cannot be synchronized due to limited permissions.");
			}
			if (attachments != null) {
				for (IAttachmentBase sourceAttachment : attachments) {
					String fileName = sourceAttachment.getFileName();
					// Streams are opened here and passed on inside the Attachment objects without
					// being read or closed in this class.
					InputStream inputStream = sourceAttachment.getDataStream();
					Attachment copyAttachment = new Attachment(fileName, inputStream);
					result.add(copyAttachment);
				}
			}
			for (Attachment sourceAttachment : documentAttachments) {
				String fileName = sourceAttachment.getFileName();
				InputStream inputStream = sourceAttachment.getContent();
				Attachment copyAttachment = new Attachment(
						new StringBuilder("DOCATTACHMENT_").append(fileName).toString(), inputStream);
				result.add(copyAttachment);
			}

			transferItem.put("attachments", result);
		} catch (Throwable e) {
			// Checked exceptions, for example from closing the context, are thrown on unchanged
			// without a throws clause.
			throw rethrow(e);
		}
	}

	/**
	 * The type name comes from the FieldDefinition. Empty strings and texts become null, and a
	 * type name not listed here also yields null, which loadValue drops from multi-valued lists.
	 */
	private Object loadSingleValue(@NotNull Object value, @NotNull String type, @NotNull IWorkItem workItem,
			@Nullable Collection<Attachment> documentAttachments) {
		Object transferItemValue = null;
		if ("string".equals(type)) {
			transferItemValue = !((String) value).isEmpty() ? value : null;
		} else if ("option".equals(type)) {
			transferItemValue = loadOptionValue(value);
		} else if ("text".equals(type)) {
			Text text = (Text) value;
			String content = text.getContent();
			if (!content.isEmpty()) {
				transferItemValue = content;
			}
		} else if ("rich-text".equals(type)) {
			Text text = (Text) value;
			String html = text.getContent();
			// Document attachments are collected only when the caller asked for attachments,
			// signalled by a non-null set.
			String content = processHtml(html, workItem, documentAttachments, documentAttachments != null);
			if (!content.isEmpty()) {
				transferItemValue = content;
			}
		} else if ("relation".equals(type)) {
			transferItemValue = loadRelation((ILinkedWorkItemStruct) value);
		} else if ("comment".equals(type)) {
			transferItemValue = loadComment((IComment) value);
		} else if ("date-time".equals(type)) {
			transferItemValue = value;
		} else if ("date".equals(type)) {
			transferItemValue = ((DateOnly) value).getDate();
		} else if ("user".equals(type)) {
			transferItemValue = ((IUser) value).getId();
		} else if ("duration".equals(type)) {
			DurationTime durationTime = (DurationTime) value;
			// The length is measured against the planning manager's one-day length; the Duration
			// carries both the text and the length, and updateSingleValue uses both.
			long length = durationTime
					.getLength(this.trackerService.getPlanningManager().getOneDayLength());
			transferItemValue = new Duration(durationTime.toString(), length);
		} else if ("teststeps".equals(type)) {
			ITestSteps steps = (ITestSteps) value;
			transferItemValue = TestStepConverter.convertToSynchronizerTestSteps(steps);
		} else if (("integer".equals(type)) || ("float".equals(type))
				|| ("currency".equals(type)) || ("boolean".equals(type))) {
			transferItemValue = value;
		} else if (TYPE_HYPERLINK.equals(type)) {
			IHyperlinkStruct hyperlink = (IHyperlinkStruct) value;
			IHyperlinkRoleOpt role = hyperlink.getRole();
			// The role id is null when the hyperlink has no role.
			transferItemValue = new Hyperlink(hyperlink.getUri(), role == null ? null : role.getId());
		}
		return transferItemValue;
	}

	@NotNull
	private Comment loadComment(@NotNull IComment comment) {
		String subject = comment.getTitle();
		Text text = comment.getText();
		String textContent = text == null ? null : text.getContent();
		IUser author = comment.getAuthor();
		String authorId = author.getObjectId().getLocalId().getObjectName();
		Date created = comment.getCreated();
		return new Comment(authorId, subject, textContent, created);
	}

	@Nullable
	private Relation loadRelation(@NotNull ILinkedWorkItemStruct link) {
		Relation relation = null;
		ILinkRoleOpt linkRole = link.getLinkRole();
		// Links in the ignored structure role produce null, which loadValue drops from the
		// relation list.
		if (!ObjectUtils.equalsWithNull(linkRole, this.ignoreRole)) {
			IWorkItem linkedItem = link.getLinkedItem();
			String role = linkRole.getId();
			relation = new Relation(role, getUniqueId(linkedItem));
		}
		return relation;
	}

	/**
	 * A priority is identified by its standardOptionId property, an enum option by its id and any
	 * other unique object by its id; any other value class throws.
	 */
	private String loadOptionValue(@NotNull Object value) {
		String optionValue;
		if ((value instanceof IPriorityOpt)) {
			optionValue = ((IPriorityOpt) value).getProperty("standardOptionId");
		} else {
			if ((value instanceof IEnumOption)) {
				IEnumOption option = (IEnumOption) value;
				optionValue = option.getId();
			} else {
				if ((value instanceof IUniqueObject)) {
					IUniqueObject uniqueObject = (IUniqueObject) value;
					optionValue = uniqueObject.getId();
				} else
					throw new SynchronizationException(
							new StringBuilder("Internal Error: Encountered unsupperted option type:")
									.append(value.getClass().getName()).toString());
			}
		}
		return optionValue;
	}

	public String processHtml(@NotNull String html, @NotNull final IWorkItem workItem,
			@Nullable final Collection<Attachment> documentAttachments, final boolean hasAttachments) {
		String content = html;
		// The first pattern handles spans with content and a closing tag, and the second handles
		// self-closing spans. For example, <span class="x" data-sequence="Figure">1</span> becomes
		// {caption:Figure}.
		content = substitute(content, "<span[^<]+?data-sequence=\"([^\"]+)\"?[^<]+?>[^<]*?</span>",
				CAPTION_REPLACEMENT);
		content = substitute(content, "<span[^<]+?data-sequence=\"([^\"]+)\"?[^<]+?/>", CAPTION_REPLACEMENT);
		content = HTMLHelper.transformImgUrlsInHTML(content, false, false, new HTMLHelper.IUrlTransformer() {
			public String transformImageUrl(String src) {
				String fileName = getFileName(workItem, src);
				return fileName == null ? src : new StringBuilder("attachment:").append(fileName)
						.toString();
			}

			private String getFileName(IWorkItem workItem, String src) {
				String fileName = null;
				src = HTMLHelper.decodeURLPart(src);
				// A work item image whose attachment id is not found keeps its original source,
				// because fileName stays null.
				if (src.startsWith("workitemimg:")) {
					IAttachment attachment = workItem
							.getAttachment(src.substring("workitemimg:".length()));
					if (attachment != null) {
						fileName = attachment.getFileName();
					}
				} else if (src.startsWith("attachment:")) {
					String name = src.substring("attachment:".length());
					// The attachment stream is fetched only when attachments were requested and
					// the item belongs to a module, but the name is prefixed either way, so the
					// URL is rewritten even when no stream is loaded.
					if ((hasAttachments) && (workItem.getModule() != null)) {
						String projectId = CydeviaProxy.this.project.getId();
						// The configured document is preferred over the item's own module as the
						// source of the attachment.
						IModule module = CydeviaProxy.this.document != null ? CydeviaProxy.this.document
								: workItem.getModule();
						String space = module.getModuleFolder();
						InputStream inputStream = AttachmentsServlet.getAttachmentStream(name, projectId,
								AttachmentsServlet.Namespace.MODULE, space, module.getId(),
								null, null, null);
						if (documentAttachments != null) {
							documentAttachments.add(new Attachment(name, inputStream));
						}
					}
					fileName = new StringBuilder(CydeviaProxy.DOCUMENT_ATTACHMENT_PREFIX).append(name)
							.toString();
				}
				return fileName;
			}

			// Same lookup as transformImageUrl but returns the bare file name, without the
			// attachment: scheme.
			public String transformImageName(String src) {
				String fileName = getFileName(workItem, src);
				return fileName == null ? src : fileName;
			}
		});
		return content;
	}

	@NotNull
	private static String substitute(@NotNull String content, @NotNull String pattern, @NotNull String replacement) {
		// Flag 2 is Pattern.CASE_INSENSITIVE; with DOTALL, a span may run across line breaks.
		Matcher matcher = Pattern.compile(pattern, 2 | Pattern.DOTALL).matcher(content);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// appendReplacement reads $1 in the replacement as the first capture group, which is
			// how the data-sequence value reaches the marker.
			matcher.appendReplacement(sb, replacement);
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * For example, project "proj" and item "PR-12" give "proj/PR-12".
	 */
	public static String getUniqueId(IWorkItem item) {
		return new StringBuilder(String.valueOf(item.getProjectId())).append("/").append(item.getId()).toString();
	}

	/**
	 * Returns null for an unknown type; "autoSuspect" is removed from the definitions before the
	 * values are handed to the synchronizer.
	 */
	public Collection<FieldDefinition> getDefinedFields(@Nullable String typeId) {
		Map<String, FieldDefinition> map = this.metadataHelper.getDefinedFields(typeId);
		if (map == null) {
			return null;
		}
		map.remove("autoSuspect");
		return map.values();
	}

	private void updateContent(TransferItem transferItem, IWorkItem target, UpdateResult result,
			HierarchyHandler hierarchyHandler) {
		try {
			// The values are reordered so that author is handled first, then attachments, then the
			// other fields in reverse order. For example, [a, b, attachments, c, author] becomes
			// [a, b, c, attachments, author], which reverses to [author, attachments, c, b, a].
			final Map<String, Object> copy = new LinkedHashMap<>(transferItem.getValues());

			// Attachments are written before the remaining fields, so rich-text image rewriting
			// sees the ids of attachments created in this same update.
			Object attachmentsObj = copy.remove("attachments");
			if (attachmentsObj != null) {
				copy.put("attachments", attachmentsObj);
			}
			Object author = copy.remove("author");
			if (author != null) {
				copy.put("author", author);
			}

			List<Map.Entry<String, Object>> entriesCopy = new ArrayList<>(copy.entrySet());
			Collections.reverse(entriesCopy);

			Collection<IAttachment> attachments;
			try (FieldReadDeniedContext fieldReadDeniedContext = new FieldReadDeniedContext()) {
				attachments = target.getAttachments();
			}

			if (attachments == null) {
				attachments = Collections.emptyList();
			}
			// Maps file name to attachment id; updateAttachments keeps it in step, and the
			// rich-text conversion in updateSingleValue resolves image names through it. With
			// duplicate file names, the last attachment listed wins.
			Map<String, String> attachmentNameIdMap = new HashMap<>();
			for (IAttachment attachment : attachments) {
				attachmentNameIdMap.put(attachment.getFileName(), attachment.getId());
			}
			// The hierarchy is handled before any field value; a failure is recorded as an error
			// on "hierarchy" and the other fields are still written.
			String updateHierarchyResult = hierarchyHandler.processHierarchy(target, transferItem);
			if (updateHierarchyResult != null) {
				result.addError("hierarchy", updateHierarchyResult);
			}

			for (Map.Entry<String, Object> entry : entriesCopy) {
				String key = entry.getKey();
				Object value = entry.getValue();
				// Keys the user cannot read are skipped with a warning and mark the result as
				// having a warning, not as failed.
				if (!target.can().readKey(key)) {
					result.setHasWarning();
					this.logger.warn(new StringBuilder("Could not set value for '").append(key)
							.append("' due to limited permissions.").toString());
				} else if ("hierarchy".equals(key)) {
					continue;
				} else {
					Map<String, FieldDefinition> definedFields = this.metadataHelper
							.getDefinedFields(target.getType().getId());
					// Definitions are looked up by the item's current type, which updateWorkItem
					// may already have changed.
					FieldDefinition definition = definedFields == null ? null : definedFields.get(key);
					if (definition == null) {
						result.addError(key, "Can't update undefined attribute.");
					} else
						try {
							if (definition.isMultiValued()) {
								// The item is saved before each multi-valued field is written.
								target.save();
								updateMultiValue(target, key, value, definition.getType(), attachmentNameIdMap, result);
							} else {
								updateSingleValue(target, key, value, definition.getType(), attachmentNameIdMap);
							}
						} catch (Exception e) {
							result.addError(key, new StringBuilder("Exception occured updating attribute: ")
									.append(e.toString()).toString());
							this.logger.error("Exception updating Work Item.", e);
						}
				}
			}
			// Auto-suspect runs when either the item or the document has it switched on, and
			// always before the final save.
			if ((target.isAutoSuspectOn()) || ((this.document != null) && (this.document.isAutoSuspect()))) {
				target.doAutoSuspect();
			}
			target.save();
			// The hierarchy handler is told about the item only after it has been saved.
			hierarchyHandler.trackSaved(transferItem, target);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Every multi-valued value is a CollectionUpdate of added and removed elements; a type not
	 * handled here becomes an error on that key instead of an exception.
	 */
	private void updateMultiValue(@NotNull IWorkItem target, @NotNull String key, @NotNull Object value,
			@NotNull String type, Map<String, String> attachmentNameIdMap, @NotNull UpdateResult updateResult) {
		if ("option".equals(type)) {
			updateOptions(target, key, value, updateResult);
		} else if ("comment".equals(type)) {
			updateComments(target, key, value);
		} else if ("attachment".equals(type)) {
			updateAttachments(target, value, attachmentNameIdMap);
		} else if ("relation".equals(type)) {
			updateRelations(target, value);
		} else if ("user".equals(type)) {
			updateUsers(target, key, value);
		} else if (TYPE_HYPERLINK.equals(type)) {
			updateHyperlinks(target, key, value);
		} else {
			updateResult.addError(key,
					new StringBuilder("Unsupported multi-valued type ").append(type).toString());
		}
	}

	/**
	 * Removals come before additions. Each removal passes a newly built struct with the same role
	 * and URI to remove(), so matching depends on how the structs compare for equality.
	 */
	private void updateHyperlinks(@NotNull IWorkItem target, @NotNull String key, @NotNull Object value) {
		CollectionUpdate<Hyperlink> update = (CollectionUpdate<Hyperlink>) value;
		Collection<IHyperlinkStruct> targetCollection = (Collection<IHyperlinkStruct>) target.getValue(key);
		for (Hyperlink hyperlink : update.getRemoved()) {
			targetCollection.remove(createHyperlink(target, key, hyperlink));
		}
		for (Hyperlink hyperlink : update.getAdded()) {
			targetCollection.add(createHyperlink(target, key, hyperlink));
		}
	}

	@NotNull
	private IHyperlinkStruct createHyperlink(@NotNull IWorkItem target, @NotNull String key,
			@NotNull Hyperlink hyperlink) {
		// The struct is created for the key "<key>.LIST", for example "hyperlinks.LIST", and a
		// null role id leaves the role empty.
		IHyperlinkStruct hyperlinkStruct = (IHyperlinkStruct) target
				.createStructureForKey(new StringBuilder(String.valueOf(key)).append(".")
						.append("LIST").toString());
		String roleId = hyperlink.getRole();
		hyperlinkStruct.setValue("role",
				roleId == null ? null : this.project.getHyperlinkRoleEnum().wrapOption(roleId));
		hyperlinkStruct.setValue("uri", hyperlink.getUrl());
		return hyperlinkStruct;
	}

	/**
	 * Dispatches on the list's item type: enumerations go to updateOptions, Category references to
	 * updateCategories, and anything else is reported as an error on the key.
	 */
	private void updateOptions(@NotNull IWorkItem target, @NotNull String key, @NotNull Object value,
			@NotNull UpdateResult updateResult) {
		IType fieldType = target.getFieldType(key);
		if (fieldType == null) {
			updateResult.addError(key, "Unknown field.");
		} else if ((fieldType instanceof IListType)) {
			IListType listType = (IListType) fieldType;
			IType itemType = listType.getItemType();

			boolean supported = false;
			CollectionUpdate<String> update = (CollectionUpdate<String>) value;
			if ((itemType instanceof IEnumType)) {
				supported = true;

				updateOptions(target, key, update);
			} else if ((itemType instanceof IReferenceType)) {
				String prototype = ((IReferenceType) itemType).getPrototype();
				if ("Category".equals(prototype)) {
					supported = true;

					updateCategories(target, key, update);
				}
			}
			if (!supported)
				updateResult.addError(key,
						String.format("Unexpected item type for a mulit-valued attribute: %s", new Object[]{itemType}));
		} else {
			updateResult.addError(key, String.format("Unexpected field type for a mulit-valued attribute: %s",
					new Object[]{fieldType}));
		}
	}

	/**
	 * Only added comments are applied; removed comments in the update are not touched. Each new
	 * comment is stored as plain text with its subject, author (looked up by id) and creation
	 * date, and saved before it is added to the list.
	 */
	private void updateComments(@NotNull IWorkItem target, @NotNull String key, @NotNull Object value) {
		Collection<IComment> listOfComments = (Collection<IComment>) target.getValue(key);
		CollectionUpdate<Comment> list = (CollectionUpdate<Comment>) value;
		Collection<Comment> added = list.getAdded();
		for (Comment comment : added) {
			IComment persistedComment = target.createComment(Text.plain(comment.getText()));
			persistedComment.setValue("title", comment.getSubject());
			IUser author = this.trackerService.getProjectsService().getUser(comment.getAuthor());

			persistedComment.setValue("author", author);
			persistedComment.setValue("created", comment.getCreated());
			persistedComment.save();
			listOfComments.add(persistedComment);
		}
	}

	/**
	 * The item is saved before attachments change. Deleted names carrying the document prefix are
	 * skipped because they do not belong to the item, and new attachments are created with an
	 * empty title.
	 */
	private void updateAttachments(@NotNull IWorkItem target, @NotNull Object value,
			@NotNull Map<String, String> attachmentNameIdMap) {
		target.save();

		ITrackerService trackerService = this.project.getTrackerService();
		CollectionUpdate<Attachment> list = (CollectionUpdate<Attachment>) value;
		Collection<Attachment> added = list.getAdded();
		Collection<Attachment> deleted = list.getRemoved();
		IDataService dataService = trackerService.getDataService();
		for (Attachment attachment : deleted) {
			String fileName = attachment.getFileName();
			if (!fileName.startsWith(DOCUMENT_ATTACHMENT_PREFIX)) {
				IAttachment dAttachment = target.getAttachmentByFileName(fileName);
				dataService.delete(dAttachment);
				// The name map is kept current so that rich-text fields written later in
				// updateContent resolve images to the right ids.
				attachmentNameIdMap.remove(dAttachment.getFileName());
			}
		}
		for (Attachment attachment : added) {
			InputStream inputStream = attachment.getContent();
			String fileName = attachment.getFileName();
			IAttachment createdAttachment = target.createAttachment(fileName, "", inputStream);
			createdAttachment.save();
			attachmentNameIdMap.put(createdAttachment.getFileName(), createdAttachment.getId());
		}
	}

	/**
	 * Removals come before additions, so a user id that appears in both lists ends up present.
	 */
	private void updateUsers(@NotNull IWorkItem target, @NotNull String key, @NotNull Object value) {
		try {
			Collection<IUser> users;
			try (FieldReadDeniedContext fieldReadDeniedContext = new FieldReadDeniedContext()) {
				users = (Collection<IUser>) target.getValue(key);
			}
			if (users == null) {
				users = new ArrayList<>();
			}
			CollectionUpdate<String> update = (CollectionUpdate<String>) value;
			for (String removedId : update.getRemoved()) {
				users.remove(this.trackerService.getTrackerUser(removedId));
			}
			for (String addedId : update.getAdded()) {
				users.add(this.trackerService.getTrackerUser(addedId));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Targets are found by their full unique id. Additions come before removals, so a relation
	 * listed as both added and removed ends up removed.
	 */
	private void updateRelations(@NotNull IWorkItem target, @NotNull Object value) {
		CollectionUpdate<Relation> update = (CollectionUpdate<Relation>) value;
		Collection<Relation> added = update.getAdded();
		for (Relation addRelation : added) {
			IWorkItem linkedItem = this.trackerService.findWorkItem(null, addRelation.getTargetId());
			ILinkRoleOpt role = (ILinkRoleOpt) this.project
					.getWorkItemLinkRoleEnum().wrapOption(addRelation.getRole());
			target.addLinkedItem(linkedItem, role, null, false);
		}
		Collection<Relation> deleted = update.getRemoved();
		for (Relation delRelation : deleted) {
			IWorkItem linkedItem = this.trackerService.findWorkItem(null, delRelation.getTargetId());
			ILinkRoleOpt role = (ILinkRoleOpt) this.project
					.getWorkItemLinkRoleEnum().wrapOption(delRelation.getRole());
			target.removeLinkedItem(linkedItem, role);
		}
	}

	/**
	 * Additions come before removals, so an option listed in both ends up removed; options are
	 * resolved through the field's own enumeration.
	 */
	private void updateOptions(@NotNull IWorkItem target, @NotNull String key,
			@NotNull CollectionUpdate<String> update) {
		Collection<IEnumOption> listOfOptions = (Collection<IEnumOption>) target.getValue(key);
		for (String option : update.getAdded()) {
			IEnumOption eOption = target.getEnumerationOptionForField(key, option);
			listOfOptions.add(eOption);
		}
		for (String option : update.getRemoved()) {
			IEnumOption eOption = target.getEnumerationOptionForField(key, option);
			listOfOptions.remove(eOption);
		}
	}

	/**
	 * Removals come before additions, so a category listed in both ends up present.
	 */
	private void updateCategories(@NotNull IWorkItem target, @NotNull String key,
			@NotNull CollectionUpdate<String> update) {
		Collection<Object> targetList = (Collection<Object>) target.getValue(key);
		for (String removed : update.getRemoved()) {
			targetList.remove(this.project.getCategory(removed));
		}
		for (String added : update.getAdded()) {
			targetList.add(this.project.getCategory(added));
		}
	}

	/**
	 * A null value clears the field whatever its type. The "timePoint" option field is set through
	 * the project's time points instead of an enumeration value.
	 */
	private void updateSingleValue(IWorkItem target, String key, Object value, String type,
			Map<String, String> attachmentNameIdMap) {
		if (value == null) {
			target.setValue(key, null);
		} else if ("string".equals(type)) {
			target.setValue(key, value);
		} else if ("option".equals(type)) {
			if (key.equals("timePoint")) {
				ITimePoint timePoint = this.project.getTimePoint((String) value);
				target.setTimePoint(timePoint);
			} else {
				target.setEnumerationValue(key, (String) value);
			}
		} else if ("rich-text".equals(type)) {
			// Caption markers are turned back into spans first. Image URLs are then rewritten: a
			// known name maps to workitemimg:<attachment id>, and an unknown name carrying the
			// document prefix maps back to attachment:<plain name>, the reverse of processHtml.
			String converted = transformCaptions((String) value);
			try {
				converted = this.trackerService.getDocumentsManager().transformImgUrlsInHTML(converted,
						new IImgUrlFactory() {
							public String createUrl(String url) {
								String attachmentName = RichTextUtils.nameFromUrl(url);
								String result = url;
								if (attachmentName != null) {
									String attachmentId = attachmentNameIdMap.get(attachmentName);
									if ((attachmentId == null)
											&& (attachmentName.startsWith(CydeviaProxy.DOCUMENT_ATTACHMENT_PREFIX))) {
										result = new StringBuilder("attachment:").append(attachmentName.substring(
												CydeviaProxy.DOCUMENT_ATTACHMENT_PREFIX.length())).toString();
									} else {
										result = new StringBuilder("workitemimg:").append(attachmentId).toString();
									}
								}
								return result;
							}
						});
			} catch (Exception e) {
				// If the image rewrite throws, the text with only its captions converted is still
				// stored below.
				e.printStackTrace();
			}
			target.setValue(key, Text.html(converted));
		} else if ("text".equals(type)) {
			target.setValue(key, Text.plain((String) value));
		} else if ("user".equals(type)) {
			target.setValue(key, this.trackerService.getTrackerUser((String) value));
		} else if ("date-time".equals(type)) {
			target.setValue(key, value);
		} else if ("date".equals(type)) {
			target.setValue(key, new DateOnly((Date) value));
		} else if ("duration".equals(type)) {
			// The duration is built from the absolute milliseconds; the text form replaces it only
			// when it parses to the same length. For example, "1d" is kept when the milliseconds
			// equal one configured day.
			Duration duration = (Duration) value;
			DurationTime durationTime = this.durationHelper
					.loadDurationFromMillis(duration.getAbsoluteDuration());
			if (duration.getStringRepresentation() != null) {
				DurationTime durationTimeFromString = durationTime
						.parseDuration(duration.getStringRepresentation());
				if (durationTime
						.getLength(this.durationHelper.getOneDayLength()) == durationTimeFromString
								.getLength(this.durationHelper.getOneDayLength())) {
					durationTime = durationTimeFromString;
				}
			}
			target.setValue(key, durationTime);
		} else if ("teststeps".equals(type)) {
			// Test steps are converted against the target item with the data service.
			ITestSteps testSteps = TestStepConverter.convertToCydeviaSteps(target, (TestSteps) value,
					this.trackerService.getDataService());
			target.setValue(key, testSteps);
		} else if (("integer".equals(type)) || ("float".equals(type))) {
			target.setValue(key, value);
		} else if ("currency".equals(type)) {
			target.setValue(key, value);
		} else if ("boolean".equals(type)) {
			target.setValue(key, value);
		}
	}

	/**
	 * For example, {caption:Figure} becomes <span data-sequence="Figure"
	 * class="cydevia-rte-caption">#</span>; the non-greedy group stops at the first closing brace.
	 */
	@NotNull
	private String transformCaptions(@NotNull String content) {
		Matcher matcher = Pattern.compile("\\{caption:([^\\}]+?)\\}", 2 | Pattern.DOTALL).matcher(content);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(sb, "<span data-sequence=\"$1\" class=\"cydevia-rte-caption\">#</span>");
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Runs the action as the proxy's subject; a SynchronizationException passes through unchanged,
	 * and any other exception is wrapped in one.
	 */
	public <T> T doInTransaction(@NotNull PrivilegedAction<T> action) {
		try {
			return this.executor.doInTransaction(this.subject, action);
		} catch (SynchronizationException e) {
			throw e;
		} catch (Exception e) {
			throw new SynchronizationException("Unexpected error executing command in transaction.", e);
		}
	}

	/**
	 * Returns one result per input item in input order. Chunks are read from a system property
	 * (default 500) and committed separately; a chunk whose transaction fails adds one "Commit
	 * failed" result for each of its items. For example, 1200 items give chunks of 500, 500 and
	 * 200.
	 */
	@NotNull
	public List<UpdateResult> update(@NotNull List<TransferItem> items) {
		// One hierarchy handler is shared by all chunks, so items saved in earlier chunks stay
		// tracked for later ones.
		HierarchyHandler hierarchyHandler = new HierarchyHandler(this.document, this.titleId, this.trackerService,
				this.logger);

		int itemsProcessedOverall = 0;
		if (this.document != null) {
			this.document.forget();
		}
		List<UpdateResult> results = new ArrayList<>();
		int chunkSize = Integer.getInteger("com.cydevia.synchronizer.commitChunkSize", 500);

		List<List<TransferItem>> chunkedItems = Lists.partition(items, chunkSize);
		for (List<TransferItem> chunk : chunkedItems) {
			try {
				results.addAll((Collection) this.executor.doInTransaction(this.subject,
						new CommitAction(chunk, hierarchyHandler, items.size(), itemsProcessedOverall)));
				itemsProcessedOverall = results.size();
			} catch (Exception e) {
				for (int i = 0; i < chunk.size(); i++) {
					results.add(new UpdateResult("Commit failed", e));
				}
			}
		}
		return results;
	}

	/**
	 * Only ids with this project's prefix are accepted. In document mode, an item found in the
	 * project but not in the document first gets a layout for its type, then is added to the
	 * document as an external item, and the document is saved.
	 */
	private UpdateResult updateWorkItem(TransferItem transferItem, HierarchyHandler hierarchyHandler) {
		UpdateResult result;

		if (transferItem.getId().startsWith(this.projectPrefix)) {
			String targetId = transferItem.getId().substring(this.projectPrefix.length());
			IWorkItem workItem = null;
			if (this.document != null) {
				workItem = this.document.getWorkItem(targetId);
			}
			if (workItem == null) {
				workItem = this.project.getWorkItem(targetId);
				if (this.document != null) {
					defineLayoutIfMissing(this.document, workItem.getType().getId());
					if (!documentContainsWorkItem(workItem)) {
						this.document.addExternalWorkItem(workItem);

						this.document.save();
					}
				}
			}
			// The item is resolved before any change is made to it.
			workItem.resolve();
			try {
				result = UpdateResult.success();

				// A type change is applied only for a defined type id; an undefined one is
				// recorded as an error while the other fields are still updated.
				String type = (String) transferItem.getValues().remove("type");
				if ((type != null) && (!workItem.getType().getId().equals(type))) {
					if (this.metadataHelper.getDefinedTypeIds().contains(type)) {
						workItem.setEnumerationValue("type", type);
					} else {
						result.addError("type",
								String.format("Can't change type to undefined type '%s'.", new Object[]{type}));
					}
				}
				updateContent(transferItem, workItem, result, hierarchyHandler);
			} catch (Exception e) {
				// An exception replaces the whole result, so errors collected on the previous
				// result are discarded.
				result = new UpdateResult("Exception during update:", e);
			}
		} else {
			result = new UpdateResult(new StringBuilder("Can't update Work Item in foreign project (")
							.append(transferItem.getId()).append(").").toString());
		}
		return result;
	}

	/**
	 * The keys are copied because loadTransferItemContent removes "attachments" from the
	 * collection it receives.
	 */
	private TransferItem loadTransferItem(Collection<String> keys, IWorkItem workitem) {
		TransferItem transferItem = new TransferItem(getUniqueId(workitem));
		loadTransferItemContent(workitem, transferItem, new LinkedHashSet<>(keys));
		return transferItem;
	}

	/**
	 * Items that cannot be resolved are left out, so the result may be shorter than ids. In
	 * document mode, ids not found in the document are looked up in the project by stripping the
	 * prefix; without a document, ids from other projects are skipped.
	 */
	@NotNull
	public Collection<TransferItem> getItems(@NotNull final Collection<String> ids,
			@Nullable final Collection<String> keys) {
		if (this.document != null) {
			this.document.forget();
		}
		Collection<TransferItem> result = doInTransaction(
				new PrivilegedAction<Collection<TransferItem>>() {
					public Collection<TransferItem> run() {
						Collection<TransferItem> result = new ArrayList<>();
						if (CydeviaProxy.this.document != null) {
							Map<String, IModule.IStructureNode> documentItems = CydeviaProxy.this
									.collectDocumentItems();
							for (String id : ids) {
								IModule.IStructureNode node = documentItems.get(id);
								IWorkItem workItem;
								if (node == null) {

									workItem = CydeviaProxy.this.project
											.getWorkItem(CydeviaProxy.this.getWorkItemId(id));
								} else {
									workItem = node.getWorkItem();
								}
								CydeviaProxy.this.addWorkItem(workItem, result, keys);
							}
						}

						else {
							for (String id : ids) {
								if (id.startsWith(CydeviaProxy.this.projectPrefix)) {
									IWorkItem workitem = CydeviaProxy.this.project
											.getWorkItem(CydeviaProxy.this.getWorkItemId(id));
									CydeviaProxy.this.addWorkItem(workitem, result, keys);
								}
							}
						}
						return result;
					}
				});
		return result;
	}

	/**
	 * An item that cannot be resolved is left out quietly and nothing is added for it.
	 */
	private void addWorkItem(IWorkItem workItem, Collection<TransferItem> items, Collection<String> keys) {
		try {
			workItem.resolve();
			items.add(loadTransferItem(keys, workItem));
		} catch (UnresolvableObjectException e) {
		}
	}

	/**
	 * Without a document, the scope query is run directly. With one, only the document's items are
	 * queried, and each hit is mapped back to its document node, leaving out the title item.
	 */
	@NotNull
	public Collection<TransferItem> getScopeItems(@NotNull final Collection<String> keys) {
		if (this.document != null) {
			this.document.forget();
		}
		Collection<TransferItem> result = doInTransaction(
				new PrivilegedAction<Collection<TransferItem>>() {
					public Collection<TransferItem> run() {
						Collection<TransferItem> result = new ArrayList<>();
						Collection<IWorkItem> queriedWorkitems = new ArrayList<>();
						if (CydeviaProxy.this.document == null) {
							queriedWorkitems = CydeviaProxy.this.project
									.queryWorkItems(CydeviaProxy.this.scopeQuery, null);
							for (IWorkItem workItem : queriedWorkitems) {
								CydeviaProxy.this.addWorkItem(workItem, result, keys);
							}
						}

						else {
							final Map<String, IModule.IStructureNode> documentItems = CydeviaProxy.this
									.collectDocumentItems();
							if (!documentItems.isEmpty()) {
								Collection<String> workitemIds = documentItems.keySet();
								if (!workitemIds.isEmpty()) {
									// The ids are queried in groups of 1000 as "id:(proj/1 proj/2)
									// AND (<scope query>)", so the size of a single query stays
									// bounded.
									List<List<String>> workitemIdChunks = Lists
											.partition(new LinkedList<>(workitemIds), 1000);
									for (List<String> ids : workitemIdChunks) {
										StringBuffer buffer = new StringBuffer();
										buffer.append("id:(");
										for (String itemId : ids) {
											buffer.append(itemId);
											buffer.append(" ");
										}
										// Removes the trailing space left after the last id.
										buffer.setLength(buffer.length() - 1);
										buffer.append(") AND (");
										buffer.append(CydeviaProxy.this.scopeQuery);
										buffer.append(")");
										queriedWorkitems.addAll(CydeviaProxy.this.project
												.queryWorkItems(buffer.toString(), null));
									}
								} else {
									queriedWorkitems = CydeviaProxy.this.project
											.queryWorkItems(CydeviaProxy.this.scopeQuery, null);
								}
								for (IWorkItem workItem : queriedWorkitems) {
									String uniqueId = CydeviaProxy.getUniqueId(workItem);
									if (!ObjectUtils.equalsWithNull(uniqueId, CydeviaProxy.this.titleId)) {
										IModule.IStructureNode documentItem = documentItems
												.get(uniqueId);
										CydeviaProxy.this.addWorkItem(documentItem.getWorkItem(), result, keys);
									}
								}
							}
						}
						return result;
					}
				});
		return result;
	}

	/**
	 * Maps unique id to node for every node below the root, depth first, without the root itself;
	 * if an id appears twice, the node visited later wins.
	 */
	private Map<String, IModule.IStructureNode> collectDocumentItems() {
		Map<String, IModule.IStructureNode> result = new HashMap<>();
		collectDocumentWorkItems(this.document.getRootNode(), result);
		return result;
	}

	private void collectDocumentWorkItems(IModule.IStructureNode parentNode,
			Map<String, IModule.IStructureNode> result) {
		for (IModule.IStructureNode node : parentNode.getChildren()) {
			result.put(getUniqueId(node.getWorkItem()), node);
			collectDocumentWorkItems(node, result);
		}
	}

	/**
	 * Returns one result per id in order. Each item is removed from every module that links it
	 * externally; then it is removed from its own module, or deleted outright when it has none.
	 * Touched modules are saved once at the end of the transaction.
	 */
	@NotNull
	public List<UpdateResult> delete(@NotNull final List<String> ids) {
		try {
			return this.executor.doInTransaction(this.subject,
					new PrivilegedAction<List<UpdateResult>>() {
						public List<UpdateResult> run() {
							Map<IObjectId, IModule> modules = new HashMap<>();
							List<UpdateResult> result = new ArrayList<>(ids.size());
							for (String id : ids) {
								try {
									IWorkItem workItem=CydeviaProxy.this.trackerService.findWorkItem(null,id);
									Collection<IModule> externalLinkingModules = workItem.getExternalLinkingModules();
									for(IModule externalLinkingModule:externalLinkingModules) {
										removeFromModule(workItem,externalLinkingModule, modules);
									}
									IModule module = workItem.getModule();
									if (module == null) {
										workItem.delete();
									}
									else {
										removeFromModule(workItem, module, modules);
									}
									result.add(UpdateResult.success());
								} catch (Exception e) {
									result.add(new UpdateResult(new StringBuilder("Failed to delete Work Item: ")
											.append(e.toString()).toString(), e));
								}
							}
							for (IModule module : modules.values()) {
								module.save();
							}
							return result;
						}

						private void removeFromModule(@NotNull IWorkItem workItem, @NotNull IModule module,
								@NotNull Map<IObjectId, IModule> modules) {
							// The first module instance seen for an object id is kept and used for
							// every later removal, so all changes build up on one object before it
							// is saved.
							IModule updateModule = modules.get(module.getObjectId());
							if (updateModule == null) {
								modules.put(module.getObjectId(), module);
								updateModule = module;
							}
							updateModule.removeWorkItem(workItem);
						}
					});
		} catch (Exception e) {
			throw new SynchronizationException("Error deleting Work Items.", e);
		}
	}

	/**
	 * Hierarchy, meaning parent and position, is only available in document mode.
	 */
	public boolean isHierarchySupported() {
		if (this.document != null) {
			return true;
		}
		return false;
	}

	@NotNull
	public Collection<Option> getDefinedTypes() {
		return this.metadataHelper.getDefinedTypes();
	}

	/**
	 * When the type is not yet known, it is looked up case-insensitively and, if found and not yet
	 * allowed, added with a paragraph layout labelled with the capitalized id ("requirement"
	 * becomes "Requirement"), showing id at the start and severity at the end.
	 */
	private void defineLayoutIfMissing(@NotNull IModule document, @NotNull String type) {
		if (!this.existingLayouts.contains(type)) {
			ITypeOpt opt = checkIfDocumentHasType(type);
			if ((opt != null) && (!document.getAllowedWITypes().contains(opt))) {
				document.getAllowedWITypes().add(opt);
				IModule.IRenderingLayoutStruct layout = (IModule.IRenderingLayoutStruct) document
						.createStructureForKey("renderingLayouts.LIST");
				layout.setLabel(StringUtils.capitalize(type));
				layout.setType(type);
				layout.setLayouter("paragraph");
				layout.setProperty("fieldsAtStart", "id");
				layout.setProperty("fieldsAtEnd", "severity");
				document.getRenderingLayouts().add(layout);
				this.existingLayouts.add(type);
			}
		}
	}

	/**
	 * A missing type yields an error result without an id. In document mode, the item is created
	 * inside the document after its type is allowed. The prefixed id is set after a successful
	 * update, and is also carried by the error result when the update throws.
	 */
	private CreateResult createWorkItem(TransferItem transferItem, HierarchyHandler hierarchyHandler,
			String transferItemtype) {
		IWorkItem target = null;

		String type = transferItemtype;
		CreateResult result;
		if (type == null) {
			result = new CreateResult(null, "Can't create Work Item without type.");
		} else {
			if (this.document == null) {
				target = this.project.createWorkItem(type);
			} else {
				defineLayoutIfMissing(this.document, type);
				this.document.getAllowedWITypes().add(checkIfDocumentHasType(type));
				target = this.document.createWorkItem(type);
			}
			try {
				result = new CreateResult(null, null);
				updateContent(transferItem, target, result, hierarchyHandler);
				result.setCreatedId(new StringBuilder(String.valueOf(this.projectPrefix)).append(target.getId())
						.toString());
			} catch (Exception e) {
				result = new CreateResult(
						new StringBuilder(String.valueOf(this.projectPrefix)).append(target.getId()).toString(),
						"Creating Work Item failed: ", e);
				this.logger.error("Exception occurred creating Work Item.", e);
			}
		}
		return result;
	}

	/**
	 * Searches the project's type enumeration, not the document, and returns the first option
	 * whose id matches case-insensitively, or null when none matches.
	 */
	private ITypeOpt checkIfDocumentHasType(String type) {
		IEnumeration wiTypes = this.project.getWorkItemTypeEnum();
		for (Iterator iterator = wiTypes.getAllOptions().iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			ITypeOpt option = (ITypeOpt) o;
			if (option.getId().equalsIgnoreCase(type)) {
				return option;
			}
		}
		return null;
	}

	public void close() {
	}

	public String getContentScope() {
		return null;
	}

	@Nullable
	public IModule getDocument() {
		return this.document;
	}

	/**
	 * Strips the prefix length without checking that the prefix is present; for example,
	 * "proj/PR-1" gives "PR-1".
	 */
	@NotNull
	public String getWorkItemId(@NotNull String id) {
		return id.substring(this.projectPrefix.length());
	}

	@NotNull
	public IWorkItem getWorkItem(@NotNull String id) {
		return this.project.getWorkItem(getWorkItemId(id));
	}

	@NotNull
	public ITrackerProject getProject() {
		return this.project;
	}

	public boolean hasNonSynchronizableFields() {
		return this.hasNonSynchronizableFields;
	}

	/**
	 * An item counts as contained when it has a structure node in the document or the document is
	 * its own module.
	 */
	private boolean documentContainsWorkItem(@NotNull IWorkItem workItem) {
		if ((this.document.getStructureNodeOfWI(workItem) == null) && (!this.document.equals(workItem.getModule())))
			return false;
		return true;
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
