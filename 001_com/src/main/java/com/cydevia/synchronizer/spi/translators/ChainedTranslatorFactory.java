/*
 * Builds a ChainedTranslator from three factories joined by a pivot field type. For each hop it
 * makes a FieldDefinition that keeps a real field's key, label and read-only flag but takes the
 * pivot type's name and multi flag. The first translator then maps the from-field into the pivot
 * type, the next maps the pivot into the to-field, and the reverse maps the to-field back into the
 * pivot.
 */
package com.cydevia.synchronizer.spi.translators;

import com.cydevia.synchronizer.mapping.FieldType;
import com.cydevia.synchronizer.mapping.ITranslator;
import com.cydevia.synchronizer.mapping.ITranslatorFactory;
import com.cydevia.synchronizer.mapping.ValueMapping;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.Side;

import java.util.Collection;

public class ChainedTranslatorFactory<T> implements ITranslatorFactory<T> {

    private final ITranslatorFactory<?> translatorFactory;
    private final ITranslatorFactory<T> nextTranslatorFactory;
    private final ITranslatorFactory<?> reverseTranslatorFactory;
    private final FieldType pivotType;




    public ChainedTranslatorFactory(ITranslatorFactory<?> translatorFactory,
                                    ITranslatorFactory<T> nextTranslatorFactory, ITranslatorFactory<?> reverseTranslatorFactory, FieldType pivotType) {
        this.translatorFactory = translatorFactory;
        this.nextTranslatorFactory = nextTranslatorFactory;
        this.reverseTranslatorFactory = reverseTranslatorFactory;
        this.pivotType = pivotType;
    }

    @Override
    public ITranslator<T> createTranslator(FieldDefinition fromField, FieldDefinition toField, Side from,
                                           Collection<ValueMapping> valueMappings, IProxy fromProxy, IProxy toProxy) {
        // pivotTo and nextFrom are built from the same arguments: the first hop's output and the
        // second hop's input describe the same pivot value under the from-field's identity.
        FieldDefinition pivotTo = new FieldDefinition(fromField.getKey(), fromField.getLabel(), pivotType.getTypeName(),
                fromField.isReadOnly(), pivotType.isMulti());
        ITranslator<?> translator = translatorFactory.createTranslator(fromField, pivotTo, from, valueMappings, fromProxy, toProxy);
        FieldDefinition nextFrom = new FieldDefinition(fromField.getKey(), fromField.getLabel(), pivotType.getTypeName(),
                fromField.isReadOnly(), pivotType.isMulti());
        ITranslator<T> nextTranslator = nextTranslatorFactory.createTranslator(nextFrom, toField, from, valueMappings, fromProxy,
                toProxy);
        FieldDefinition reverseFrom = new FieldDefinition(toField.getKey(), toField.getLabel(), pivotType.getTypeName(),
                toField.isReadOnly(), pivotType.isMulti());
        // The reverse translator runs the other way, so the side is flipped and the two proxies
        // swap places; its output field is pivotTo, the same pivot description the first hop
        // targets.
        ITranslator<?> reverseTranslator = reverseTranslatorFactory.createTranslator(reverseFrom, pivotTo, from.getOtherSide(),
                valueMappings, toProxy, fromProxy);
        return new ChainedTranslator<>(translator, nextTranslator, reverseTranslator);
    }

}
