/*
 * Checks DisplayClass's rules on hand-built Screen records. builtIn judges one screen, classify
 * reduces a set of screens to BUILT_IN, EXTERNAL or NONE, and select picks the id that the cover
 * goes to. The panel id passed beside the screens plays the part of the id that CompanionActivity
 * reads from its own display.
 */
package com.torvovik.totk.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public final class DisplayClassTest {
    private static final String PANEL = "TVK";

    private static DisplayClass.Screen screen(int id, boolean usable, int sink, String pnp) {
        return new DisplayClass.Screen(id, usable, sink, pnp);
    }

    @Test
    public void builtInBySinkOrByExactPanelIdWhenSinkUnknown() {
        // A built-in sink is enough on its own, even when no panel ids are known.
        assertTrue(DisplayClass.builtIn(screen(1, true, DisplayClass.SINK_BUILT_IN, null), null));
        DisplayClass.Screen unknown = screen(1, true, DisplayClass.SINK_UNKNOWN, PANEL);
        assertTrue(DisplayClass.builtIn(unknown, PANEL));
        // With an unknown sink, the screen's panel id must equal the handheld's; a different id, a
        // null one, or both empty all fail.
        assertFalse(DisplayClass.builtIn(unknown, "OTH"));
        assertFalse(DisplayClass.builtIn(unknown, null));
        assertFalse(DisplayClass.builtIn(screen(1, true, DisplayClass.SINK_UNKNOWN, ""), ""));
        // A direct sink is external even with the handheld's panel id.
        assertFalse(DisplayClass.builtIn(screen(1, true, 2, PANEL), PANEL));
    }

    @Test
    public void classifySkipsUnusableAndPrefersAnyBuiltIn() {
        DisplayClass.Screen external = screen(3, true, 2, null);
        DisplayClass.Screen builtIn = screen(4, true, DisplayClass.SINK_BUILT_IN, null);
        DisplayClass.Screen unusable = screen(5, false, DisplayClass.SINK_BUILT_IN, null);
        // One built-in screen among externals gives BUILT_IN. An unusable built-in screen is
        // ignored, which leaves EXTERNAL. No usable screen, or no screen at all, gives NONE.
        assertEquals(DisplayClass.BUILT_IN,
                DisplayClass.classify(new DisplayClass.Screen[] {external, builtIn}, PANEL));
        assertEquals(DisplayClass.EXTERNAL,
                DisplayClass.classify(new DisplayClass.Screen[] {unusable, external}, PANEL));
        assertEquals(DisplayClass.NONE,
                DisplayClass.classify(new DisplayClass.Screen[] {unusable}, PANEL));
        assertEquals(DisplayClass.NONE, DisplayClass.classify(new DisplayClass.Screen[0], PANEL));
    }

    @Test
    public void selectTakesFirstUsableBuiltIn() {
        DisplayClass.Screen unusable = screen(5, false, DisplayClass.SINK_BUILT_IN, null);
        DisplayClass.Screen external = screen(3, true, 2, null);
        DisplayClass.Screen first = screen(4, true, DisplayClass.SINK_UNKNOWN, PANEL);
        DisplayClass.Screen second = screen(6, true, DisplayClass.SINK_BUILT_IN, null);
        // Order decides: the first usable built-in screen wins, here 4 (matched by panel id) ahead
        // of 6, while unusable 5 and external 3 are skipped. With no usable built-in screen the
        // result is -1, the id CoverSessionTest uses for no display.
        assertEquals(4, DisplayClass.select(
                new DisplayClass.Screen[] {unusable, external, first, second}, PANEL));
        assertEquals(-1,
                DisplayClass.select(new DisplayClass.Screen[] {unusable, external}, PANEL));
    }
}
