/*
 * Turns Cydevia test steps into the HTML of one HP ALM memo. The steps' own HTML is taken, and
 * each mapped step key gets its column header text replaced by the mapping's right side. The
 * result then goes through RichTextUtils with no baseline, so images are mapped but no placeholder
 * is restored.
 */
package com.cydevia.synchronizer.proxy.hpalm.translators;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.mapping.ValueMapping;
import com.cydevia.synchronizer.model.TestSteps;
import com.cydevia.synchronizer.proxy.cydevia.model.CydeviaTestSteps;
import com.cydevia.synchronizer.spi.translators.TypesafeTranslator;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders Cydevia test steps as one HTML memo, renaming step column headers according to the
 * value mappings.
 */
public class TestStepToMemoTranslator extends TypesafeTranslator<CydeviaTestSteps, String, String>{
    private final RichTextUtils richTextUtils;

    private final Collection<ValueMapping> valueMappings;

    @Inject
    public TestStepToMemoTranslator(RichTextUtils richTextUtils,
            @Assisted Collection<ValueMapping> valueMappings) {
        super(TestSteps.class, String.class);
        this.richTextUtils = richTextUtils;
        this.valueMappings = valueMappings;
    }

    @Override
    public TranslationResult<String> translateBidirectionalTypesafe(CydeviaTestSteps sourceBaseline,
                                                                    CydeviaTestSteps sourceValue, String targetBaseline,
                                                                    String targetValue) {
        return null;
    }

    @Override
    public TranslationResult<String> translateUnidirectionalTypesafe(CydeviaTestSteps sourceValue, String targetValue) {
        // A null source gives a null translated value.
        if (sourceValue == null) {
            return createUnidirectionalResult(null, targetValue);
        }
        String stepsAsHTML = sourceValue.getStepsAsHTML();

        // rename step column headers according to the value mappings
        stepsAsHTML = applyMappings(stepsAsHTML);

        return createUnidirectionalResult(richTextUtils.convertRichTextContent(stepsAsHTML, null), targetValue);
    }

    private String applyMappings(String stepsAsHTML) {
        for (ValueMapping mapping : valueMappings) {
            String left = mapping.getLeft();
            // The header is found through the text "testStepKey:" followed by the mapping's left
            // side; a key that is absent leaves the HTML unchanged.
            int keyIndex = stepsAsHTML.indexOf("testStepKey:"+left);
            if (keyIndex != -1){
                String substring1 = stepsAsHTML.substring(keyIndex);
                int nameIndex = substring1.indexOf(">");
                int nameIndex2 = substring1.indexOf("<") + 1;
                // name runs from the first > after the key through the first <, both included.
                // Example: if the text after the key is testStepKey:step">Step</th>, name is
                // ">Step<". For a right side of Step Name, the first occurrence of ">Step<" in the
                // whole HTML then becomes ">Step Name<".
                String name = substring1.substring(nameIndex, nameIndex2);
                stepsAsHTML = stepsAsHTML.replaceFirst(Pattern.quote(name), Matcher.quoteReplacement(">"+ mapping.getRight()+"<"));
            }
        }
        return stepsAsHTML;
    }
}
