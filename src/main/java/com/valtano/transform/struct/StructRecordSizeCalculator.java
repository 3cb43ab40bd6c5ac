/*
 * Computes the minimum and maximum size of a struct record by walking its element tree
 * recursively. calc scales an element's own sizes by its occurrence counts, calcGroup combines
 * child results according to the group type, and calcPrimitive sizes leaf elements. A value of -1
 * marks an unbounded size and is carried through addSize, max and occurTimeSize. The constructor
 * computes the root element's sizes once, and getMin and getMax return them.
 */
package com.valtano.transform.struct;

import com.valtano.base.BaseNode;

/**
 * Utility to compute the min and max size of a struct record or an elemNode.
 */
public class StructRecordSizeCalculator
{

	private final Sizes _sizes;

	public StructRecordSizeCalculator(final StructNode structNode)
	{
		if (structNode == null)
		{
			throw new IllegalArgumentException(Messages.StructRecordSizeCalculator_NullStructNode);
		}

		final ElemNode rootElem = structNode.getRecord();

		// The root element's sizes are taken without applying its occurrence counts, unlike calc.
		_sizes = rootElem.isGroupContainer() ? calcGroup(rootElem) : calcPrimitive(rootElem);
	}

	public static Sizes calc(final ElemNode elemNode)
	{
		if (elemNode == null)
		{
			throw new IllegalArgumentException(Messages.StructRecordSizeCalculator_NullElement);
		}

		// Defaults
		final int occurMax = elemNode.getOccurMaxTimes();
		// A minimum occurrence of zero or less is counted as one here. An element of size 4 with
		// occurrences 3 to 5 yields Sizes(12, 20).
		final int occurMin = elemNode.getOccurMinTimes() <= 0 ? 1 : elemNode.getOccurMinTimes();

		final Sizes sizes = elemNode.isGroupContainer() ? calcGroup(elemNode) : calcPrimitive(elemNode);

		return new Sizes(occurTimeSize(sizes._min, occurMin), occurTimeSize(sizes._max, occurMax));
	}

	public static Sizes calcGroup(final ElemNode group)
	{
		long min = 0;
		long max = 0;
		boolean firstChoice = true;

		switch (group.getGroupType())
		{
		case ElemNode.GROUP_SEQUENCE:
			for (int i = 0; i < group.getReadOnlyChildCount(); i++)
			{
				final BaseNode child = group.getReadOnlyChildAt(i);
				if (child instanceof ElemNode)
				{
					final ElemNode childElem = (ElemNode)group.getReadOnlyChildAt(i);
					final Sizes childSizes = calc(childElem);

					// A child whose minimum occurrence is zero or less adds nothing to the
					// minimum, even though calc counted it once.
					min += childElem.getOccurMinTimes() <= 0 ? 0 : childSizes._min;
					// A single unbounded child makes the whole maximum unbounded, since 10 plus -1
					// gives -1.
					max = addSize(max, childSizes._max);
				}
			}
			break;
		case ElemNode.GROUP_CHOICE:
			for (int i = 0; i < group.getReadOnlyChildCount(); i++)
			{
				final BaseNode child = group.getReadOnlyChildAt(i);
				if (child instanceof ElemNode)
				{
					final Sizes childSizes = calc((ElemNode)group.getReadOnlyChildAt(i));
					// A choice takes the smallest child minimum and the largest child maximum; the
					// first child's minimum starts the running minimum.
					min = firstChoice ? childSizes._min : Math.min(min, childSizes._min);
					firstChoice = false;
					// As in a sequence, an unbounded child makes the choice's maximum -1.
					max = max(max, childSizes._max);
				}
			}
			break;
		// An all group leaves its minimum at zero and only sums the children's maximums.
		case ElemNode.GROUP_ALL:
			for (int i = 0; i < group.getReadOnlyChildCount(); i++)
			{
				final BaseNode child = group.getReadOnlyChildAt(i);
				if (child instanceof ElemNode)
				{
					final Sizes childSizes = calc((ElemNode)group.getReadOnlyChildAt(i));
					max = addSize(max, childSizes._max);
				}
			}
			break;
		}
		return new Sizes(min, max);
	}

	// -1 stands for an unbounded size or occurrence count
	private static long occurTimeSize(final long size, final int occurTimes)
	{
		// A size of 8 with 3 occurrences gives 24, and a size of 8 with -1 occurrences gives -1.
		return (occurTimes == -1 || size == -1L) ? -1L
				: size * occurTimes;
	}

	private static long addSize(final long curval, final long increment)
	{
		return (curval == -1L || increment == -1L) ? -1L
				: curval + increment;
	}

	private static long max(final long curval, final long newval)
	{
		return (curval == -1L || newval == -1L) ? -1L
				: Math.max(curval, newval);
	}

	private static Sizes calcPrimitive(final ElemNode primitive)
	{
		if (primitive.getElemType() == ElemNode.ELEM_VALUE)
		{
			// Counts as zero size
			return new Sizes();
		}

		// A leaf must state a maximum, so an unbounded -1 can only enter the computation through
		// occurrence counts.
		if (primitive.getMaxSize() < 0)
		{
			throw new IllegalArgumentException("Primitive element " + primitive.getPathToRoot() + " has undefined maximum size");
		}

		// An unset or negative minimum size counts as zero.
		final int minSize = primitive.getMinSize() < 0 ? 0 : primitive.getMinSize();
		final int maxSize = primitive.getMaxSize();

		// Add the start offset into the computation
		final long min = minSize + primitive.getStartOffset();
		// With a minimum size of 2, a maximum size of 6 and a start offset of 4, the result is
		// Sizes(6, 10).
		final long max = maxSize + primitive.getStartOffset();

		return new Sizes(min, max);
	}

	public long getMin()
	{
		return _sizes._min;
	}

	public long getMax()
	{
		return _sizes._max;
	}

	/**
	 * An immutable min/max pair, where -1 in _max means unbounded.
	 */
	public static class Sizes
	{
		public final long _min;
		public final long _max;

		Sizes(final long min, final long max)
		{
			_min = min;
			_max = max;
		}

		Sizes()
		{
			this(0, 0);
		}

		@Override
		public String toString()
		{
			final StringBuilder result = new StringBuilder();
			result.append("Sizes [_min="); //$NON-NLS-1$
			result.append(_min);
			result.append(", _max="); //$NON-NLS-1$
			result.append(_max);
			result.append("]"); //$NON-NLS-1$
			return result.toString();
		}
	}

	private static final int UNDETERMINED = -1;
}
