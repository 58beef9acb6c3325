/*
 * Creates the internal MoveToTrash and SetAttribute action implementations behind the
 * IActionFactory interface, so callers get actions without naming the concrete classes.
 */
package com.cydevia.synchronizer.proxy.cydevia.internal.actions;

import com.cydevia.synchronizer.proxy.cydevia.IActionFactory;
import com.cydevia.synchronizer.proxy.cydevia.IMoveToTrashAction;
import com.cydevia.synchronizer.proxy.cydevia.ISetAttributeAction;
import org.jetbrains.annotations.NotNull;

public class ActionFactory implements IActionFactory {

	@Override
	@NotNull
	public IMoveToTrashAction createMoveToTrashAction() {
		return new MoveToTrash();
	}

	@Override
	@NotNull
	public ISetAttributeAction createSetAttributeAction(@NotNull String id, @NotNull String value) {
		// The id and value go straight to the SetAttribute constructor.
		return new SetAttribute(id, value);
	}

}
