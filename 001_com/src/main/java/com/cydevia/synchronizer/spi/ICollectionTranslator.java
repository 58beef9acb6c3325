package com.cydevia.synchronizer.spi;

import com.cydevia.synchronizer.mapping.ITranslator;
import com.cydevia.synchronizer.model.CollectionUpdate;

/** Indicates the translator is able to handle collection updates */
public interface ICollectionTranslator<T> extends ITranslator<CollectionUpdate<T>> {
}
