package com.cydevia.synchronizer.proxy.cydevia.internal.actions;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.proxy.cydevia.IMoveToTrashAction;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxy;

import java.security.PrivilegedAction;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * This class define moving work items to trash.
 *
 */
public final class MoveToTrash implements IMoveToTrashAction {

	/**
	 * Moves work items to trash.
	 *
	 * @param proxy
	 *             current proxy
	 * @param itemIds
	 *             ids of work items for moving to trash
	 */
	@Override
	public void execute(@NotNull IProxy proxy, @NotNull final Collection<String> itemIds) {
		// Only a CydeviaProxy is accepted; any other proxy fails here with a ClassCastException.
		final CydeviaProxy cydeviaProxy = (CydeviaProxy) proxy;
		final IModule document = cydeviaProxy.getDocument();
		if (document == null) {
			throw new SynchronizationException("Can't move Work Items to trash if proxy doesn't use a document.");
		}
		document.forget();
		cydeviaProxy.doInTransaction(new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				for (String id : itemIds) {
					IWorkItem proxyWorkItem = cydeviaProxy.getWorkItem(id);
					IWorkItem documentWorkItem = document.getWorkItem(cydeviaProxy.getWorkItemId(id));
					// An item the document does not contain is unreferenced only if the document
					// lists it as external; otherwise the id is skipped.
					if (documentWorkItem == null && document.getExternalWorkItems().contains(proxyWorkItem)) {
						document.unreference(proxyWorkItem);
					} else if (documentWorkItem != null) {
						document.unreference(documentWorkItem);
					}
				}
				// Saved once, after all ids are processed, inside the same transaction.
				document.save();
				return null;
			}
		});
	}

	@Override
	public String toString() {
		return "MoveToTrash";
	}
}
