/*
 * Each test starts a fresh headless MIDlet through Phone and quits it afterwards, then drives it
 * only with key presses and checks the MIDlet's static gameState and its fields. Phone.press
 * returns only once the display has run a serial callback queued after the keys, so an assertion
 * right after a press sees that press's effects. Anything that runs on its own time, such as the
 * intro, the sparks, the combo picture or the level-up screen, is awaited with Phone.waitUntil,
 * which fails after ten seconds. Game tests go through play(), which lays out a chosen board
 * before the first kiss.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the menus, play and pause, and the rules of play, on the MIDlet as MicroEmulator runs it. */
public class KissKissTest
{
    Phone phone;
    KissKiss_N40_128_160 game;

    @Before
    public void start() throws Exception
    {
        phone = new Phone();
        game = phone.game;
    }

    @After
    public void stop()
    {
        phone.quit();
    }

    static int state()
    {
        return KissKiss_N40_128_160.gameState;
    }

    @Test
    public void loadingBarFillsThenTheIntroLeadsToTheMainMenu() throws Exception
    {
        assertEquals(KissKiss_N40_128_160.GAMESTATE_STARTUP, state());
        Phone.waitUntil("the intro", () -> state() == KissKiss_N40_128_160.GAMESTATE_INTRO);
        // Key -6 leaves the intro for the main menu here, where Phone.toMainMenu uses '5'.
        phone.press(-6);
        assertEquals(KissKiss_N40_128_160.GAMESTATE_MAINMENU, state());
    }

    @Test
    public void highlightWrapsRoundTheSevenItems() throws Exception
    {
        phone.toMainMenu();
        // From item 0, '2' wraps up to item 6, the last of seven; '8' then wraps to 0, and key -2
        // moves one further down, to 1.
        phone.press('2');
        assertEquals(6, game.selectedIndex);
        phone.press('8', -2);
        assertEquals(1, game.selectedIndex);
    }

    @Test
    public void instructionsScrollToTheirLastLinesAndGoBack() throws Exception
    {
        phone.toMainMenu();
        phone.choose(1);
        assertEquals(KissKiss_N40_128_160.GAMESTATE_INSTRUCTIONS, state());
        // Twenty presses are more than the text needs, so the offset must stop at its last page
        // and stay there.
        for (int i = 0; i < 20; i++)
            phone.press('8');
        //The last page, where only the up arrow shows
        assertEquals(game.textLines.length - 4, game.scrollOffset);
        phone.press('2');
        assertEquals(game.textLines.length - 5, game.scrollOffset);
        phone.press('#');
        assertEquals(KissKiss_N40_128_160.GAMESTATE_MAINMENU, state());
    }

    @Test
    public void soundItemFlipsItsLabel() throws Exception
    {
        phone.toMainMenu();
        phone.choose(2);
        assertEquals("Sound On", game.menuCanvas.menuLabels[2]);
        phone.press('5');
        assertEquals("Sound Off", game.menuCanvas.menuLabels[2]);
    }

    @Test
    public void aboutScrollsAndGoesBack() throws Exception
    {
        phone.toMainMenu();
        phone.choose(5);
        // The about text arrives after the menu choice, so the test waits for its 12 lines before
        // scrolling; two presses of '8' then give offset 2.
        Phone.waitUntil("the about text", () -> game.textLines != null && game.textLines.length == 12);
        phone.press('8', '8');
        assertEquals(2, game.scrollOffset);
        phone.press('5');
        assertEquals(KissKiss_N40_128_160.GAMESTATE_MAINMENU, state());
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception
    {
        phone.toMainMenu();
        phone.choose(6);
        // Phone.destroyed is true once the emulator has dropped the MIDlet's context.
        Phone.waitUntil("the MIDlet destroyed", phone::destroyed);
    }

    /** Starts a game, lays out the board while the ticker runs, and starts play with 5. */
    void play(int[][] board, int cursorX, int cursorY) throws Exception
    {
        phone.toMainMenu();
        phone.choose(0);
        Phone.waitUntil("the game", () -> phone.current() == game.gameCanvas);
        // A roundState of -1 means the ticker is running and play hasn't started, so the board can
        // be replaced without any kiss landing on it.
        assertEquals(-1, game.roundState);
        for (int y = 0; y < 6; y++)
            game.board[y] = board[y].clone();
        game.gameCanvas.cursorX = cursorX;
        game.gameCanvas.cursorY = cursorY;
        phone.press('5');
        assertEquals(0, game.roundState);
    }

    void waitForTheSparks() throws Exception
    {
        Phone.waitUntil("the sparks to land", () -> {
            // All 36 particle slots must be empty and effectsActive false before the board is
            // settled.
            for (int i = 0; i < 36; i++)
                if (game.gameCanvas.particles[i] != null)
                    return false;
            return !game.effectsActive;
        });
    }

    static final int[][] SPREAD = {
        { 2, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 1 } };

    @Test
    public void cursorWrapsAndAKissGrowsTheTileForAChance() throws Exception
    {
        play(SPREAD, 0, 0);
        // From (0,0), '4' wraps x to 5 and '2' wraps y to 5.
        phone.press('4', '2');
        assertEquals(5, game.gameCanvas.cursorX);
        assertEquals(5, game.gameCanvas.cursorY);
        phone.press('5');
        assertEquals(2, game.board[5][5]);
        // A kiss on (5,5) grows it from 1 to 2 and costs one of the 15 starting chances.
        assertEquals(14, game.gameCanvas.chances);
        // '6' and '8' wrap the cursor back to (0,0), where the tile grows from 2 to 3 and the
        // chances drop to 13.
        phone.press('6', '8', '5');
        assertEquals(3, game.board[0][0]);
        assertEquals(13, game.gameCanvas.chances);
    }

    @Test
    public void fullTileBurstsAndItsSparksKissTheNearestTilesInAChain() throws Exception
    {
        play(new int[][] {
            { 4, 0, 0, 4, 0, 0 },
            { 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0 },
            { 2, 0, 0, 1, 0, 0 },
            { 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 1, 0, 0 } }, 0, 0);
        phone.press('5');
        waitForTheSparks();
        assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0 }, game.board[0]);
        //(0,3) grew from the first burst's spark, (3,3) from the chained one's; (5,3) lay behind it
        assertArrayEquals(new int[] { 3, 0, 0, 2, 0, 0 }, game.board[3]);
        assertEquals(1, game.board[5][3]);
        // Only the kiss cost a chance (15 - 1); the chain of bursts neither adds nor takes any,
        // and tiles remain, so the round goes on.
        assertEquals(14, game.gameCanvas.chances);
        assertEquals(0, game.roundState);
    }

    @Test
    public void fourBurstsFromOneKissAreAComboWorthAChance() throws Exception
    {
        play(new int[][] {
            { 4, 4, 4, 4, 0, 0 },
            { 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 1 } }, 0, 0);
        phone.press('5');
        Phone.waitUntil("the combo picture", () -> game.comboTimer > 0);
        waitForTheSparks();
        // The kiss costs one chance and the combo gives one back: 15 - 1 + 1 = 15.
        assertEquals(15, game.gameCanvas.chances);
        assertEquals(0, state());
    }

    @Test
    public void clearedBoardLevelsUpWithFiveMoreChancesANewBoardAndTicker() throws Exception
    {
        play(new int[][] {
            { 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0 },
            { 0, 0, 4, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0 } }, 2, 2);
        // The ticker text is kept so the new level's ticker can be told apart from it.
        String[] firstTicker = game.textLines;
        phone.press('5');
        Phone.waitUntil("the level-up screen", () -> game.roundState == 1);
        phone.press('#');
        assertEquals(-1, game.roundState);
        assertEquals(2, game.gameCanvas.level);
        // The kiss that cleared the board cost one chance and the level-up added five: 15 - 1 + 5
        // = 19.
        assertEquals(19, game.gameCanvas.chances);
        assertNotEquals(firstTicker[0], game.textLines[0]);
        boolean tiles = false;
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 6; x++)
                tiles |= game.board[y][x] != 0;
        assertTrue(tiles);
    }

    @Test
    public void noChancesLeftEndsTheGameAndFiveGoesToTheMenu() throws Exception
    {
        play(SPREAD, 0, 0);
        // The first kiss spends the last chance, leaving 0.
        game.gameCanvas.chances = 1;
        //The second kiss finds no chance left
        phone.press('5', '5');
        Phone.waitUntil("the game-over screen", () -> game.roundState == 2);
        assertEquals(0, game.gameCanvas.chances);
        phone.press('5');
        assertSame(game.menuCanvas, phone.current());
        assertEquals(KissKiss_N40_128_160.GAMESTATE_MAINMENU, state());
    }

    @Test
    public void poundOrThePhonePausesAndResumesPlay() throws Exception
    {
        play(SPREAD, 0, 0);
        // While paused, '5' neither grows (0,0) nor costs a chance.
        phone.press('#', '5');
        assertTrue(game.paused);
        assertEquals(2, game.board[0][0]);
        assertEquals(15, game.gameCanvas.chances);
        phone.press('#');
        assertFalse(game.paused);

        //An incoming call pauses the MIDlet, and the game goes on after it
        MIDletBridge.getMIDletAccess(game).pauseApp();
        MIDletBridge.getMIDletAccess(game).startApp();
        assertEquals(0, game.roundState);
        assertEquals(KissKiss_N40_128_160.GAMESTATE_GAME, game.activeCanvas);
    }

    @Test
    public void pauseMenuContinuesTheGameAsItWasOrStartsANewOne() throws Exception
    {
        play(SPREAD, 0, 0);
        // The kiss grows (0,0) to 3 and leaves 14 chances before '*' opens the pause menu.
        phone.press('5', '*');
        Phone.waitUntil("the pause menu", () -> state() == KissKiss_N40_128_160.GAMESTATE_PAUSE);
        assertSame(game.menuCanvas, phone.current());
        // The second pause item continues the round with the board and chances as they were.
        phone.press('8', '5');
        Phone.waitUntil("the game", () -> phone.current() == game.gameCanvas);
        assertEquals(0, game.roundState);
        assertEquals(3, game.board[0][0]);
        assertEquals(14, game.gameCanvas.chances);

        phone.press('*');
        Phone.waitUntil("the pause menu", () -> state() == KissKiss_N40_128_160.GAMESTATE_PAUSE);
        // The third pause item starts a new game: the ticker again, 15 chances, level 1.
        phone.press('8', '8', '5');
        Phone.waitUntil("the new game", () -> phone.current() == game.gameCanvas);
        assertEquals(-1, game.roundState);
        assertEquals(15, game.gameCanvas.chances);
        assertEquals(1, game.gameCanvas.level);
    }
}
