/*
 * Looks up one specification by id among a document's specifications, with subclasses supplying
 * the list, the id of each entry and the wrapper built around it.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.cydevia.synchronizer.SynchronizationException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDocumentWrapper<T extends AbstractSpecificationWrapper<?, ?, ?>, U> implements IDocumentWrapper<T> {

    protected abstract @NotNull Collection<U> getSpecifications();

    protected abstract @NotNull String getSpecificationId(@NotNull U specification);

    protected abstract @NotNull T createWrapper(@NotNull U specification);

	@Override
	public final @NotNull T findSpecification(@NotNull String specificationId) {
        // A linear scan wraps the first entry whose id matches; if none matches,
        // SynchronizationException is thrown instead of returning null.
        for (U specification : getSpecifications()) {
            if (getSpecificationId(specification).equals(specificationId)) {
				return createWrapper(specification);
			}
		}
		throw new SynchronizationException("Specification with ID " + specificationId + " not found.");
	}

}
