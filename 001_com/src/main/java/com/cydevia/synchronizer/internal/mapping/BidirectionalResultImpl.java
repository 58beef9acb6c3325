/*
 * Holds the two one-directional mapping results of a bidirectional mapping and answers each side's
 * mapped item and source baseline by delegating to the result for that side.
 */
package com.cydevia.synchronizer.internal.mapping;

import com.cydevia.synchronizer.configuration.IAttributeMapper;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.model.TransferItem;

import org.jetbrains.annotations.NotNull;

public class BidirectionalResultImpl implements IAttributeMapper.BidirectionalResult {

	/**
	 * Picked by getResultFor only for Side.LEFT.
	 */
	@NotNull
	private final IAttributeMapper.UnidirectionalResult leftResult;
	@NotNull
	private final IAttributeMapper.UnidirectionalResult rightResult;

	public BidirectionalResultImpl(@NotNull final IAttributeMapper.UnidirectionalResult leftResult,
	                               @NotNull final IAttributeMapper.UnidirectionalResult rightResult) {
		this.leftResult = leftResult;
		this.rightResult = rightResult;
	}

	@Override
	@NotNull
	public TransferItem getMappedLeft() {
		return getResultFor(Side.LEFT).getMapped();
	}

	@Override
	@NotNull
	public TransferItem getMappedRight() {
		return getResultFor(Side.RIGHT).getMapped();
	}

	@Override
	@NotNull
	public TransferItem getLeftSourceBaseline() {
		return getResultFor(Side.LEFT).getSourceBaseline();
	}

	@Override
	@NotNull
	public TransferItem getRightSourceBaseline() {
		return getResultFor(Side.RIGHT).getSourceBaseline();
	}

	/**
	 * Any side other than LEFT, including null, selects the right result; the four getters above
	 * all reduce to this choice.
	 */
	@Override
	@NotNull
	public IAttributeMapper.UnidirectionalResult getResultFor(final Side from) {
		return from == Side.LEFT ? leftResult : rightResult;
	}
}
