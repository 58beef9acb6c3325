/*
 * Holds two mutable name lists filled during an embedded-data update: items whose data was missing
 * and attachments that were used. The getters return the live lists, so callers add to them
 * directly.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Contains result of update operation for embedded data.
 */
public class UpdateEmbeddedResult {

	@NotNull
	private final Collection<String> missingDataFor = new ArrayList<String>();
	@NotNull
	private final Collection<String> usedAttachments = new ArrayList<String>();

	@NotNull
	public Collection<String> getMissingDataFor() {
		return missingDataFor;
	}

	@NotNull
	public Collection<String> getUsedAttachments() {
		return usedAttachments;
	}

}
