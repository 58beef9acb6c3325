/*
 * Lookup contract for Jira field metadata. It maps labels to Jira field ids and definitions, and
 * it classifies keys as custom option, cascading select, sprint or project fields. The constants
 * name the time-tracking subkeys and the prefix that forms keys such as timetracking.timeSpent.
 * They also give the suffixes that mark the two levels of a cascading select.
 */
package com.cydevia.synchronizer.proxy.jira;

import com.cydevia.synchronizer.model.FieldDefinition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IMetadataHelper {

	static final String JIRA_KEY_REMAINING_ESTIMATE = "remainingEstimate";
	static final String JIRA_KEY_ORIGINAL_ESTIMATE = "originalEstimate";
	static final String JIRA_KEY_TIME_SPENT = "timeSpent";
	static final String PREFIX_TIMETRACKING = "timetracking.";
	static final String CASCADING_ROOT_SUFFIX = "_root";
	static final String CASCADING_CHILD_SUFFIX = "_child";

	/**
	 * Gives the level of a cascading select that a key addresses. getCascadingSelectType returns
	 * it and may also return null.
	 */
	enum CascadingSelectType {
		ROOT, CHILD
	}

	@Nullable
	String getJiraFieldId(@NotNull String label);

	@Nullable
	FieldDefinition getDefinedFieldDefinition(@NotNull String fieldLabel);

	@NotNull
	String getOptionValueKey(@NotNull String key);

	@Nullable
	CascadingSelectType getCascadingSelectType(@NotNull String key);

	boolean isCustomOption(@NotNull String fieldDefLabel);

	boolean isJiraSprintField(@NotNull String fieldKey);

	boolean isJiraProjectField(@NotNull String fieldKey);
}
