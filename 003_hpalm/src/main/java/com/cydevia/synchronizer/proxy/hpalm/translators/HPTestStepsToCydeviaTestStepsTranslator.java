/*
 * Renames the keys of HP ALM test steps to Cydevia keys, driven by a list of value mappings. The
 * constructor builds three default mappings and merges them into the injected collection, so each
 * later translation applies the configured mappings first and the surviving defaults after them.
 * Unidirectional translation goes through every mapping and, on the source steps themselves,
 * renames the key equal to the mapping's right side to its left side.
 */
package com.cydevia.synchronizer.proxy.hpalm.translators;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.mapping.ValueMapping;
import com.cydevia.synchronizer.model.TestSteps;
import com.cydevia.synchronizer.spi.translators.TypesafeTranslator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Renames HP ALM step keys to Cydevia step keys. It uses the configured mappings plus three
 * defaults for step name, description and expected result.
 */
public class HPTestStepsToCydeviaTestStepsTranslator extends TypesafeTranslator<TestSteps, TestSteps, TestSteps> {

    /**
     * This is the caller's collection: mergeMappings appends the surviving defaults to this same
     * object, not to a copy.
     */
    private final Collection<ValueMapping> valueMappings;
    private final List<ValueMapping> defaultMappings;

    @Inject
    public HPTestStepsToCydeviaTestStepsTranslator(@Assisted Collection<ValueMapping> valueMappings) {
        super(TestSteps.class, TestSteps.class);
        this.valueMappings = valueMappings;
        defaultMappings = new ArrayList<>();
        defaultMappings.add(new ValueMapping("step", "Step Name"));
        defaultMappings.add(new ValueMapping("description", "Description"));
        defaultMappings.add(new ValueMapping("expectedResult", "Expected Result"));

        mergeMappings();
    }

    /**
     * A configured mapping overrides any default with the same right side. Example: a configured
     * ("name", "Step Name") drops the default ("step", "Step Name"), so only the description and
     * expected result defaults are appended.
     */
    private void mergeMappings() {
        for (ValueMapping mapping : valueMappings) {
            String right = mapping.getRight();
            for (int i = 0; i < defaultMappings.size(); i++) {
                String defaultRight = defaultMappings.get(i).getRight();
                if (defaultRight.equals(right)) {
                    defaultMappings.remove(i);
                }
            }
        }

        valueMappings.addAll(defaultMappings);
    }

    @Override
    public TranslationResult<TestSteps> translateBidirectionalTypesafe(TestSteps sourceBaseline, TestSteps sourceValue, TestSteps targetBaseline, TestSteps targetValue) {
        return null;
    }

    @Override
    public TranslationResult<TestSteps> translateUnidirectionalTypesafe(TestSteps sourceValue, TestSteps targetValue) {
        for (ValueMapping mapping : valueMappings) {
            if (sourceValue != null) {
                sourceValue.replaceKey(mapping.getRight(), mapping.getLeft());
            }
        }
        return createUnidirectionalResult(sourceValue, targetValue);
    }

}
