/*
 * Writers for one CSS style property: open and close each append markup to the builder, reading
 * the property from ElementInfo.
 */
package com.cydevia.synchronizer.proxy.jira.translators.html2wiki;

import org.jetbrains.annotations.NotNull;

public interface StyleTag {
    void open(@NotNull ElementInfo elementInfo, @NotNull String value, @NotNull StringBuilder str);

    void close(@NotNull ElementInfo elementInfo, @NotNull String value, @NotNull StringBuilder str);
}
