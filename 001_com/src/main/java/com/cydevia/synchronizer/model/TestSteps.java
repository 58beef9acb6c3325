/*
 * Holds an ordered, growable list of test steps and applies key renames across all of them,
 * reading the key set from the first step.
 */
package com.cydevia.synchronizer.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestSteps implements Serializable {

    protected static final long serialVersionUID = -26738649950541441L;

    protected List<TestStep> testSteps;

    public TestSteps(TestStep... testSteps) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
        // addTestStep must be able to grow it.
        this.testSteps = new ArrayList<TestStep>(Arrays.asList(testSteps));
    }

    /**
     * Returns the live list, so changes made by callers show up in this object.
     */
    public List<TestStep> getTestSteps() {
        return testSteps;
    }

    public List<String> getKeys() {
        // Only the first step's keys are read; an empty list gives null rather than an empty list.
        if (!testSteps.isEmpty()) {
            TestStep step = testSteps.get(0);
            return step.getKeys();
        }
        return null;
    }

    public void addTestStep(TestStep step) {
        testSteps.add(step);
    }

    public void replaceKey(String oldKey, String newKey) {
        List<String> keys = this.getKeys();
        // Nothing changes when there are no steps or the first step lacks oldKey, even if later
        // steps have it.
        if (keys == null || !keys.contains(oldKey)) {
            return;
        }
        for (TestStep testStep : testSteps) {
            testStep.replaceKey(oldKey, newKey);
        }
    }

    @Override
    public String toString() {
        return "TestSteps [testSteps=" + testSteps + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (testSteps == null ? 0 : testSteps.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses instanceof, so a subclass instance can equal a TestSteps that holds the same list.
        if (!(obj instanceof TestSteps)) {
            return false;
        }
        TestSteps other = (TestSteps) obj;
        if (testSteps == null) {
            if (other.testSteps != null) {
                return false;
            }
        } else if (!testSteps.equals(other.testSteps)) {
            return false;
        }
        return true;
    }

}
