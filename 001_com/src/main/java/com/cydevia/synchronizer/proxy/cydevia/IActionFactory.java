/*
 * Creates the two action kinds: move-to-trash, and set-attribute with an id and value.
 */
package com.cydevia.synchronizer.proxy.cydevia;

import org.jetbrains.annotations.NotNull;

public interface IActionFactory {
    
    @NotNull
    IMoveToTrashAction createMoveToTrashAction();
    
    @NotNull
    ISetAttributeAction createSetAttributeAction(@NotNull String id, @NotNull String value);
}
