/*
 * Tests SkipList against an ArrayList by applying 3000 random inserts, removals and replacements
 * from a fixed seed. The list's own coherency check runs after every edit, and the aggregates are
 * checked every 50 steps. The test then checks position lookups, the srcPos the list assigns, and
 * the aggregate levels. Items report their length as coverage and receive a start position from
 * the list. The SPAN aggregator turns a group into one item that covers its whole range. Emptying
 * the list at the end must leave a single aggregate level.
 */
package org.welrano.common.struct.skiplist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class SkipListTest {

    static class Item implements IHasCoverage {
        final long len;
        /**
         * Stays at -1 until the list assigns the item's start position.
         */
        long srcPos = -1;

        Item(long len) {
            this.len = len;
        }

        public long getCoverage() {
            return len;
        }

        public void setSrcPos(long srcPos) {
            this.srcPos = srcPos;
        }
    }

    /** Spans from the start of the first item to the end of the last, as placed by the list. */
    static final IAggregator<Item> SPAN = new IAggregator<Item>() {
        // The result covers the range from the first item's start to the last item's end. For
        // example, items at 10 (length 3) and 13 (length 4) give 13 + 4 - 10 = 7. Its srcPos stays
        // -1 until the list places it.
        public Item aggregate(Collection<Item> items) {
            List<Item> list = new ArrayList<>(items);
            Item last = list.get(list.size() - 1);
            return new Item(last.srcPos + last.len - list.get(0).srcPos);
        }
    };

    @Test
    public void randomEditsKeepIndexesPositionsAndAggregates() {
        Random random = new Random(7);
        SkipList<Item> list = new SkipList<>(2, SPAN);
        List<Item> ref = new ArrayList<>();
        for (int step = 0; step < 3000; step++) {
            int op = random.nextInt(10);
            // Inserts are forced while fewer than 3 items exist, so removals and replacements
            // always have an index to pick. op 0 appends at the end.
            if (op < 5 || ref.size() < 3) {
                int index = op == 0 ? ref.size() : random.nextInt(ref.size() + 1);
                Item item = new Item(1 + random.nextInt(9));
                list.add(index, item);
                ref.add(index, item);
            } else if (op < 9 || ref.size() > 400) {
                int index = random.nextInt(ref.size());
                // remove and set return the item they displaced, which must match the reference
                // list.
                assertEquals(ref.remove(index), list.remove(index));
            } else {
                int index = random.nextInt(ref.size());
                Item item = new Item(1 + random.nextInt(9));
                assertEquals(ref.set(index, item), list.set(index, item));
            }
            list.assertCoherency();
            if (step % 50 == 0) {
                checkAggregates(list);
            }
        }
        assertEquals(ref, list);

        long position = 0;
        for (int index = 0; index < ref.size(); index++) {
            Item item = ref.get(index);
            // The last position the item covers. For example, an item at position 10 with length 3
            // ends at 12.
            long inside = position + item.len - 1;
            assertEquals(index, list.positionToIndex(inside));
            assertEquals(item, list.positionToNode(inside).getItem());
            assertEquals(position, list.get(index).srcPos);
            // For this overload only containment is checked: the node found must cover the
            // position.
            ISkipNode<Item> node = list.positionToNode(inside, 20);
            assertTrue(node.getSrcPos() <= inside && inside < node.getSrcPos() + node.getCoverage());
            position += item.len;
        }

        // The random edits are expected to build more than two aggregate levels, so the checks
        // cover levels above the base.
        assertTrue(list.getNbAggregateLevels() > 2);
        checkAggregates(list);

        while (!list.isEmpty()) {
            list.remove(list.size() / 2);
            list.assertCoherency();
        }
        // Removing every item from the middle brings the list back to one aggregate level.
        assertEquals(1, list.getNbAggregateLevels());
    }

    /** Each level's aggregates follow on and sum up to the whole list. */
    private static void checkAggregates(SkipList<Item> list) {
        // Total length of all items, which each level's aggregates must add up to.
        long total = list.stream().mapToLong(i -> i.len).sum();
        for (int level = 0; level < list.getNbAggregateLevels(); level++) {
            long start = 0;
            for (Item aggregate : list.getAggregateView(level)) {
                // Each aggregate must start where the one before it ended, and the first must
                // start at 0.
                assertEquals(start, aggregate.srcPos);
                start += aggregate.len;
            }
            assertEquals(total, start);
        }
    }

}
