/*
 * Builds a loop tree from a schema element node and indexes its segments by name so an incoming
 * segment name can be resolved to a schema position. The constructor walks children depth first,
 * giving each segment and loop an increasing order and marking triggers; lookup ranks same-named
 * candidates against the current segment, and findFirst returns the earliest.
 */
package com.valtano.transform.rep.hl7v2;

import com.valtano.transform.rep.edi.EdiRepNode;
import com.valtano.transform.runtime.RuntimeElemNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Segment lookup optimization structure
 */
public class SegmentLookup
{
    /**
     * Segment name to every schema segment of that name, each list in increasing order.
     */
    private final Map<String, List<Segment>> _segments = new LinkedHashMap<>();

    private final Loop _rootLoop;

    public SegmentLookup(RuntimeElemNode elemNode)
    {
        _rootLoop = new Loop(elemNode);

        init(_rootLoop);
    }

    /**
     * Returns the highest order used in this loop's subtree, which the caller continues from and
     * stores as the loop's max child order; e.g. with root 0, children A, loop L holding B and C,
     * then D get orders 1, 2, 3, 4 and 5.
     */
    private long init(Loop loop)
    {
        RuntimeElemNode elemNode = loop.getElemNode();

        int len = elemNode.getReadOnlyChildCount();
        // Trigger rule: the first child segment if it sits at index 0, plus the first segment with
        // a minimum occurrence above zero.
        boolean firstMandatorySegmentFound = false;

        // Orders are assigned depth first, child loops included
        long order = loop.getOrder();

        for (int i = 0; i < len; i++)
        {
            RuntimeElemNode childNode = (RuntimeElemNode)elemNode
                    .getReadOnlyChildAt(i);
            if (childNode.getName().startsWith(EdiRepNode.LOOP_PREFIX))
            {
                Loop childLoop = new Loop(loop, childNode, i, ++order);
                order = init(childLoop);
                loop.getChildren().add(childLoop);
            }
            else
            {
                Segment childSegment = new Segment(loop, childNode, i, ++order);
                loop.getChildren().add(childSegment);

                List<Segment> segments = _segments.get(childSegment.getName());

                if (segments == null)
                    segments = new ArrayList<>();

                segments.add(childSegment);
                _segments.put(childSegment.getName(), segments);

                // The first mandatory segment is a trigger
                if (!firstMandatorySegmentFound)
                {
                    if (childNode.getOccurMinTimes() > 0)
                    {
                        firstMandatorySegmentFound = true;
                        loop.addTrigger(childSegment.getName());
                    }
                    else if (i == 0)
                    {
                        // First segment is a trigger no matter what
                        loop.addTrigger(childSegment.getName());
                    }
                }
            }
        }

        loop.setMaxChildOrder(order);
        return order;
    }

    public Segment lookup(String segmentName, Segment curSeg)
    {
        // Candidates are resolved relative to curSeg, which must be non-null when a name has more
        // than one match.
        List<Segment> matches = _segments.get(segmentName);
        if ((matches == null) || (matches.size() == 0))
            return null;

        if (matches.size() == 1)
            return matches.get(0);

        List<Rank> ranking = new ArrayList<>(matches.size());

        for (Segment candidate : matches)
        {
            // A repeatable current segment is taken again as its own repeat.
            if (candidate.equals(curSeg) && curSeg.canIter())
                return candidate;
            
            if (candidate.getParent().equals(curSeg.getParent()))
            {
                // The list is in order, so this is the nearest later sibling of the same name.
                if (candidate.getOrder() > curSeg.getOrder())
                    return candidate;
                ranking.add(new Rank(candidate, 2));
            }
            else if (candidate.getOrder() > curSeg.getOrder()
                    && candidate.getParent().isAncestorOf(curSeg.getParent()))
            {
                ranking.add(new Rank(candidate, 4));
            }
            else
            {
                // A trigger scores 4 if later than curSeg and 3 if not; non-triggers score 2 in an
                // ancestor loop of curSeg's and 1 elsewhere.
                if (candidate.isTrigger())
                {
                    if (candidate.getOrder() > curSeg.getOrder())
                    {
                        ranking.add(new Rank(candidate, 4));
                    }
                    else
                    {
                        // order <= curSeg.order
                        ranking.add(new Rank(candidate, 3));
                    }
                }
                else if (candidate.getParent().isAncestorOf(curSeg.getParent()))
                {
                    ranking.add(new Rank(candidate, 2));
                }
                else
                {
                    ranking.add(new Rank(candidate, 1));
                }
            }
        }

        // Sort by descending ranking
        Comparator<Rank> comparator = new Comparator<Rank>()
        {
            @Override
            public int compare(Rank c1, Rank c2)
            {
                return c2.score - c1.score;
            }
        };
        // The sort is stable, so among equal scores the earliest candidate wins; e.g. a later
        // segment in an enclosing loop (4) beats an earlier trigger elsewhere (3).
        Collections.sort(ranking, comparator);

        // Never empty here: with two or more matches each one either returns early or adds a rank.
        return ranking.get(0).candidate;
    }

    private class Rank
    {
        public final Segment candidate;
        public final int score;

        public Rank(Segment candidate, int score)
        {
            this.candidate = candidate;
            this.score = score;
        }
    }

    public Segment findFirst(String segmentName)
    {
        List<Segment> matches = _segments.get(segmentName);
        if ((matches == null) || (matches.size() == 0))
            return null;

        // Earliest in depth-first order.
        return matches.get(0);
    }

    public Map<String, List<Segment>> getSegments()
    {
        return _segments;
    }

    public Loop getRootLoop()
    {
        return _rootLoop;
    }
}
