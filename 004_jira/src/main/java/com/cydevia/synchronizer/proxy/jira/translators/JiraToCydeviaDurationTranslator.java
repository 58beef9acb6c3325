/*
 * Multiplies a duration's absolute value by one minute in milliseconds, then builds a Duration
 * from the helper's text for those milliseconds together with the milliseconds themselves.
 */
package com.cydevia.synchronizer.proxy.jira.translators;

import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.model.Duration;
import com.cydevia.synchronizer.proxy.cydevia.model.CydeviaDurationHelper;
import com.cydevia.synchronizer.spi.translators.TypesafeTranslator;

import javax.inject.Inject;

public class JiraToCydeviaDurationTranslator extends TypesafeTranslator<Duration,Duration,Duration>{

    /**
     * Equals 60000 ms; the reverse translator divides by this same value.
     */
    public static final long MINUTE =  1000L * 60L;
    private final CydeviaDurationHelper durationHelper;

    @Inject
    public JiraToCydeviaDurationTranslator(CydeviaDurationHelper durationHelper) {
        super(Duration.class, Duration.class);
        this.durationHelper = durationHelper;
    }

    @Override
    public TranslationResult<Duration> translateBidirectionalTypesafe(Duration sourceBaseline,Duration sourceValue,Duration targetBaseline, Duration targetValue) {
        // Only sourceValue is mapped; the baselines and the target value pass through unchanged.
        return createBidirectionalResult(sourceBaseline, sourceValue, getMappedValue(sourceValue), targetBaseline, targetValue);
    }

    // Interpret JIRA duration as minutes
    private Duration getMappedValue(Duration sourceValue) {
        // Null maps to null without calling the helper.
        if(sourceValue == null) return null;

        // An input of 90 becomes 5400000 ms; Java long multiplication wraps without error once the
        // input exceeds about 1.5e14.
        long absoluteMillis = sourceValue.getAbsoluteDuration() * MINUTE;
        return new Duration(durationHelper.loadDurationFromMillis(absoluteMillis).toString(),absoluteMillis);
    }

    @Override
    public TranslationResult<Duration> translateUnidirectionalTypesafe(Duration sourceValue, Duration targetValue){
        return createUnidirectionalResult(getMappedValue(sourceValue), targetValue);
    }

}
