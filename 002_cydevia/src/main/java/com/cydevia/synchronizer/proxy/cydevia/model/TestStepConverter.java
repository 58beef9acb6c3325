/*
 * Converts test steps between the synchronizer model and the tracker's ITestSteps structure. Going
 * in, the allowed keys come from the test-step-keys enumeration of the test case's context, and
 * each step becomes a list of HTML Text values in key order. Going out, each step's values are
 * paired with the structure's keys by position, and an HTML rendering of the steps is kept
 * alongside.
 */
package com.cydevia.synchronizer.proxy.cydevia.model;

import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.synchronizer.model.TestStep;
import com.cydevia.synchronizer.model.TestSteps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestStepConverter {

	private TestStepConverter() {
	}

	public static ITestSteps convertToCydeviaSteps(IWorkItem testCase, TestSteps testSteps, IDataService dataService) {
		List<String> keys = getValidCydeviaKeys(testCase.getContextId(), dataService);
		List<Object> steps = new ArrayList<>();
		for (TestStep step : testSteps.getTestSteps()) {
			// Each step is stored as a map with a single "values" entry whose list runs parallel
			// to keys.
			steps.add(Collections.singletonMap("values", getValuesOf(step, keys)));
		}

		Map<String, Object> testStepsData = new HashMap<>(2);
		testStepsData.put("keys", keys);
		testStepsData.put("steps", steps);

		// The keys and steps entries form the data for a TestSteps structure created through the
		// test case's data service.
		return (ITestSteps) testCase.getDataSvc().createStructureForTypeId(testCase, "TestSteps", testStepsData);

	}

	@SuppressWarnings("unchecked")
	private static List<String> getValidCydeviaKeys(IContextId contextId, IDataService dataService) {
		IEnumType enumId = TypeFactory.getInstance().getEnumType("testing/test-step-keys");
		IEnumeration enumeration = dataService.getEnumerationForEnumId(enumId, contextId);
		List<String> allowedKeys = new ArrayList<>();

		for (Object option : enumeration.getAllOptions()) {
			// Every enumeration option is cast to ITestStepKeyOpt, so any other option type throws
			// ClassCastException.
			ITestStepKeyOpt key = (ITestStepKeyOpt) option;
			allowedKeys.add(key.getId());
		}
		return allowedKeys;
	}

	private static List<Text> getValuesOf(TestStep step, List<String> keys) {
		List<Text> values = new ArrayList<>();
		for (String key : keys) {
			String value = step.getStepValue(key);
			Text text;
			if (value == null) {
				// A key the step lacks becomes empty HTML text, keeping the list aligned with
				// keys.
				text = Text.html("");
			} else {
				text = Text.html(value);
			}
			values.add(text);
		}
		return values;
	}

	public static TestSteps convertToSynchronizerTestSteps(ITestSteps steps) {
		List<TestStep> newSteps = new ArrayList<TestStep>();
		List<String> keys = new ArrayList<>();
		for (IEnumOption option : steps.getKeys()) {
			keys.add(option.getId());
		}

		for (ITestStep step : steps.getSteps()) {
			TestStep newStep = new TestStep();
			for (int i = 0; i < keys.size(); i++) {
				// Relies on each step having at least as many values as there are keys, in the
				// same order, each one a Text.
				newStep.insertStepValue(keys.get(i), ((Text) step.getValues().get(i)).getContent());
			}
			newSteps.add(newStep);
		}
		return new CydeviaTestSteps(TestStepsUtils.toHtml(steps), newSteps.toArray(new TestStep[newSteps.size()]));
	}
}
