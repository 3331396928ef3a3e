/*
 * Checks that the demo effect list is built into a tree by indentation: nine roots, children
 * linked back to their parent, leaf effects not marked as categories, and a two-level dedent
 * returning to a root.
 */
package ch.tachyon.sonics.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class EffectTest {

    @Test
    public void demoListNestsByIndent() {
        List<Effect> roots = Effect.loadDemoList();
        assertEquals(9, roots.size());
        // Root 4 is the category "Other", and its child at index 1 is "Scientific".
        Effect other = roots.get(4);
        Effect scientific = other.getEffectChildren().get(1);
        assertEquals("Other/Scientific", other.getName() + "/" + scientific.getName());
        assertEquals(other, scientific.getParent());
        assertFalse(scientific.getEffectChildren().get(0).isCategory());
        // two levels up from the last scientific effect
        assertEquals("Restoration", roots.get(5).getName());
        assertNull(roots.get(5).getParent());
    }
}
