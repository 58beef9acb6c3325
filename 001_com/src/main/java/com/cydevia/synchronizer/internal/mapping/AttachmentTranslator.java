/*
 * Translates attachment collections by handing back the source collection unchanged, ignoring the
 * target and whether the source changed; the assisted mappings and side only go to the base class.
 */
package com.cydevia.synchronizer.internal.mapping;

import com.google.inject.assistedinject.Assisted;
import com.cydevia.synchronizer.mapping.ValueMapping;
import com.cydevia.synchronizer.model.Attachment;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.spi.translators.AbstractCollectionTranslator;

import java.util.Collection;

import javax.inject.Inject;

public class AttachmentTranslator extends AbstractCollectionTranslator<Attachment, Attachment> {

	@Inject
	public AttachmentTranslator(final @Assisted Collection<ValueMapping> mappings, final @Assisted Side mappingSide) {
		super(mappings, mappingSide);
	}

	/**
	 * Returns the source collection object itself, so callers get the same instance they passed
	 * in.
	 */
	@Override
	protected Collection<Attachment> mapCollection(final Collection<Attachment> source,
	                                               final Collection<Attachment> target,
	                                               final boolean sourceChanged) {

		return source;
	}

}
