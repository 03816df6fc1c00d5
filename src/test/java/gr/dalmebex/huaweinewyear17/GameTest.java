/*
 * Plays the game page through AppTestBase. startRound stops right at a round's start, so each test
 * controls the ticker itself. Tiles are found by state: touching the OPENED one scores 100 and
 * opens another, and a CLOSED one ends the game. Clearing all 16 gives a bonus, and the next level
 * drops from 20 to 18 s. played reads AppUtils' private soundPool and asks Robolectric's shadow
 * which raw resources it played.
 */
package gr.dalmebex.huaweinewyear17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import gr.dalmebex.huaweinewyear17.structures.StateBox;
import gr.dalmebex.huaweinewyear17.utils.AppUtils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The countdown, the tiles, the levels and the end of a game. */
public class GameTest extends AppTestBase {

    @Test
    public void countdownThenTheOpenTileScoresAndOpensAnotherAndAWrongTileEndsTheGame() {
        openGame();
        assertTrue(text(R.id.page_game_level_text).contains("20"));
        assertEquals("Level 1", text(R.id.page_game_level));
        startRound();
        // Sounds of the countdown, all played before the round starts.
        assertTrue(played(R.raw.fx_level_start) && played(R.raw.fx_timer) && played(R.raw.fx_go));
        assertEquals(16, tiles().length);

        StateBox open = tile(StateBox.BoxState.OPENED);
        touch(open);
        assertEquals(StateBox.BoxState.SUCCESS, open.state);
        assertEquals("100", text(R.id.page_game_score));
        // A new OPENED tile must exist and differ from the one just scored.
        assertNotSame(open, tile(StateBox.BoxState.OPENED));
        assertTrue(played(R.raw.fx_open));

        touch(tile(StateBox.BoxState.CLOSED));
        assertTrue(text(R.id.page_game_level_text).startsWith("Wrong tile"));
        assertEquals(View.GONE, activity.findViewById(R.id.page_game_grid).getVisibility());
        assertTrue(played(R.raw.fx_lose));
    }

    @Test
    public void allSixteenTilesGiveTheBonusAndTheNextLevelHasTwoSecondsLess() {
        openGame();
        startRound();
        for (int i = 0; i < 16; i++) {
            touch(tile(StateBox.BoxState.OPENED));
        }
        long score = Long.parseLong(text(R.id.page_game_score));
        // Sixteen tiles at 100 each give 1600, so the score must exceed 21600 and stay at most
        // 41600.
        assertTrue(String.valueOf(score), score > 1600 + 20000 && score <= 1600 + 20000 + 20000);
        assertTrue(played(R.raw.fx_win));

        // Waits out the gap before the next level, plus one frame for it to show.
        idleFor(5000 + FRAME);
        assertEquals("Level 2", text(R.id.page_game_level));
        assertTrue(text(R.id.page_game_level_text).contains("18"));
    }

    @Test
    public void timeRunningOutWarnsAtFiveSecondsThenEndsTheGame() {
        openGame();
        startRound();
        // The round's ticker runs on every turn of the main looper until its 20 s have passed.
        step();
        assertTrue(text(R.id.page_game_level_text).startsWith("Time is up"));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.page_game_time)).getCurrentTextColor());
        assertTrue(played(R.raw.fx_red_time) && played(R.raw.fx_timeup));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean played(int sound) {
        // The field is private, so it is read by reflection. After onActivityFinishing it would be
        // null and the shadow lookup would fail.
        SoundPool soundPool = ReflectionHelpers.getStaticField(AppUtils.class, "soundPool");
        return shadowOf(soundPool).wasResourcePlayed(sound);
    }
}
