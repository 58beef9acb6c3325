/*
 * Holds synchronizer test steps together with an HTML rendering of them, which TestStepConverter
 * fills from TestStepsUtils.toHtml when reading steps from a work item.
 */
package com.cydevia.synchronizer.proxy.cydevia.model;

import com.cydevia.synchronizer.model.TestStep;
import com.cydevia.synchronizer.model.TestSteps;

public class CydeviaTestSteps extends TestSteps {

	private static final long serialVersionUID = -8730493970532394890L;
	private final String stepsAsHTML;

	public CydeviaTestSteps(String stepsAsHTML, TestStep... steps) {
		super(steps);
		this.stepsAsHTML = stepsAsHTML;
	}

	public String getStepsAsHTML() {
		return stepsAsHTML;
	}
}
