/*
 * Divides a duration's absolute value by the minute length defined in
 * JiraToCydeviaDurationTranslator, for one-way and baseline-aware translation alike.
 */
package com.cydevia.synchronizer.proxy.jira.translators;

import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.model.Duration;
import com.cydevia.synchronizer.spi.translators.TypesafeTranslator;

/**
 * Translator from Cydevia durations in milliseconds to JIRA durations in minutes.
 */
public class CydeviaToJiraDurationTranslator extends TypesafeTranslator<Duration,Duration,Duration>{

    public CydeviaToJiraDurationTranslator() {
        super(Duration.class, Duration.class);
    }

    @Override
    public TranslationResult<Duration> translateBidirectionalTypesafe(Duration sourceBaseline,Duration sourceValue,Duration targetBaseline, Duration targetValue) {
        // Only sourceValue is mapped; both baselines and the target value pass through unchanged.
        return createBidirectionalResult(sourceBaseline, sourceValue, getMappedValue(sourceValue), targetBaseline, targetValue);
    }

    // Interpret JIRA duration as minutes
    private Duration getMappedValue(Duration sourceValue) {
        // A null source maps to null, which the result builders then receive as the mapped value.
        if(sourceValue == null) return null;
      
        // Integer division truncates, so 150000 ms gives 2 rather than 2.5, and the reverse
        // translator turns that back into 120000 ms.
        long absolute = sourceValue.getAbsoluteDuration() / JiraToCydeviaDurationTranslator.MINUTE;
        return new Duration(absolute);
    }

    @Override
    public TranslationResult<Duration> translateUnidirectionalTypesafe(Duration sourceValue,Duration targetValue){
        return createUnidirectionalResult(getMappedValue(sourceValue), targetValue);
    }
}
