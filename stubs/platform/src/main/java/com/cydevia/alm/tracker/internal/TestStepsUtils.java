/*
 * Stand-in of the Cydevia platform: renders test steps as an HTML table, one column per key.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.core.util.types.Text;

public class TestStepsUtils {

    public static String toHtml(ITestSteps steps) {
        StringBuilder html = new StringBuilder("<table><tr>");
        for (ITestStepKeyOpt key : steps.getKeys()) {
            html.append("<th>").append(key.getName()).append("</th>");
        }
        html.append("</tr>");
        for (ITestStep step : steps.getSteps()) {
            html.append("<tr>");
            for (Object value : step.getValues()) {
                html.append("<td>").append(((Text) value).getContent()).append("</td>");
            }
            html.append("</tr>");
        }
        return html.append("</table>").toString();
    }
}
