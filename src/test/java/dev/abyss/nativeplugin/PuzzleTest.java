/*
 * Checks the Puzzle's throw: the snowball it launches, the inventory shuffle of other players near
 * where it lands, the cooldown that cancels a second throw, and that the thrower is left with
 * exactly one Puzzle. The same throw is also reached through /ability puzzle.
 */
package dev.abyss.nativeplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PuzzleTest extends ServerTest {
    @BeforeAll static void boot() throws Exception { start(false); }

    /**
     * Counts the main-inventory slots whose Abyss id is puzzle.
     */
    static int puzzles(String name) { return Collections.frequency(mainSlots(name), "puzzle"); }

    @Test
    void thrownPuzzleShufflesOnlyOtherPlayersNearTheLanding() {
        String s = join("Steve", true), hit = join("Hit", false), beside = join("Beside", false), away = join("Away", false);
        for (String p : List.of(s, hit, beside, away)) run("/abyss giveall " + p);
        // hold 4 takes the Puzzle that giveall put in slot 4, and look -90 0 faces +x toward Hit
        // at 3, Beside at 4.5 and Away at 5.5.
        run(s + " hold 4", s + " look -90 0", hit + " tp 3 0 0", beside + " tp 4.5 0 0", away + " tp 5.5 0 0");
        // Slot snapshots taken before the throw, to compare against afterwards.
        List<String> thrower = mainSlots(s), near = mainSlots(hit), besideBefore = mainSlots(beside), far = mainSlots(away);

        // The snowball hits Hit within three ticks and the 15 cooldown is shown.
        List<String> out = run(s + " use", "tick 3");
        assertHas(out, "Snowball launched by " + s);
        assertHas(out, "Snowball hit " + hit);
        assertHas(out, "sound BLOCK_NOTE_BLOCK_HAT");
        assertHas(out, "DUST");
        assertHas(out, "[" + s + " action bar] <green>🎲 15");
        // Hit and Beside, 1.5 blocks further along x, are shuffled, while Away, 2.5 blocks past
        // Hit, keeps its slots.
        assertNotEquals(near, mainSlots(hit));
        assertNotEquals(besideBefore, mainSlots(beside));
        assertEquals(far, mainSlots(away), "beyond 2.5 blocks");
        assertEquals(thrower, mainSlots(s), "the thrower keeps the Puzzle in its slot");

        // While the cooldown runs, the launch is cancelled and Steve still holds one Puzzle.
        out = run(s + " use", "tick 3");
        assertHas(out, "Snowball launch by " + s + " cancelled");
        assertEquals(1, puzzles(s));
    }

    @Test
    void abilityPuzzleThrowsAndKeepsOnePuzzle() {
        String s = join("Steve", true), a = join("Alex", false);
        run(s + " /abyss give puzzle", s + " look -90 0", a + " tp 3 0 0");
        List<String> out = run(s + " /ability puzzle", "tick 3");
        assertHas(out, "Snowball hit " + a);
        assertEquals(1, puzzles(s));

        String t = join("Tom", true);
        // Tom throws, drops a Puzzle the tick after, and two ticks later still holds exactly one.
        run(t + " /abyss give puzzle", t + " use", "tick", t + " drop", "tick 2");
        assertEquals(1, puzzles(t), "a Puzzle dropped as it comes back is made up for");
    }
}
