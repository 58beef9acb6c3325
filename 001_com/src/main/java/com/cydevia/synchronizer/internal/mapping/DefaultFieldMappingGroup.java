/*
 * Adds hierarchy settings to a field mapping group: it builds a HierarchyProcessor over both
 * sides' source items and requests the "hierarchy" field whenever a hierarchy direction is
 * configured.
 */
package com.cydevia.synchronizer.internal.mapping;

import com.cydevia.synchronizer.ISynchronizationContext;
import com.cydevia.synchronizer.model.Direction;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.model.TransferItem;

import java.util.Collection;

public class DefaultFieldMappingGroup extends FieldMappingGroup {

	private final Direction hierarchyDirection;
	private final Direction primaryHierarchyDirection;

	public DefaultFieldMappingGroup(ISynchronizationContext context, Direction hierarchyDirection,
			Direction primaryHierarchyDirection) {
		super(context);
		this.hierarchyDirection = hierarchyDirection;
		this.primaryHierarchyDirection = primaryHierarchyDirection;
	}

	public HierarchyProcessor loadHierarchyProcessor(final Collection<TransferItem> leftSourceItems,
			final Collection<TransferItem> rightSourceItems, final boolean noRestore) {

		// With noRestore the processor gets a null hierarchy direction, while the primary
		// direction is still passed.
		return new HierarchyProcessor(leftSourceItems, rightSourceItems, noRestore ? null : hierarchyDirection,
				primaryHierarchyDirection, context);

	}

	@Override
	public Collection<String> getRequiredFields(Side side) {
		// The field is added to the collection the base class returns, so that collection must
		// accept additions.
		final Collection<String> requiredFields = super.getRequiredFields(side);
		if (hierarchyDirection != null) {
			requiredFields.add("hierarchy");
		}
		return requiredFields;
	}
}
