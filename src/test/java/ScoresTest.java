/*
 * One in-memory scorecard server runs for the whole class on a port the system picks, and every
 * test starts with the saved-score record store deleted so earlier tests leave nothing behind.
 * saveScore plays one whole MIDlet life through Save Score & Quit, so several calls build up saved
 * scores across separate Phone instances, which share the record store files under the temporary
 * user.home. A later Phone then shows what was saved or sent.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Top Score, the Global Scorecard and Save Score & Quit. */
public class ScoresTest
{
    static HttpServer scorecard;
    static String scorecardUrl;

    @BeforeClass
    public static void startScorecard() throws Exception
    {
        scorecard = ScorecardServer.start(0);
        scorecardUrl = "http://localhost:" + scorecard.getAddress().getPort() + "/scorecard";
    }

    @AfterClass
    public static void stopScorecard()
    {
        scorecard.stop(0);
    }

    @Before
    public void clearSavedScores() throws Exception
    {
        // The delete runs while a MIDlet started with file record stores is up, so it removes the
        // same store later Phones open.
        Phone phone = new Phone();
        RecordStore.deleteRecordStore(ScoreScreen.RECORD_STORE);
        phone.quit();
    }

    /** Plays a game, Save Score & Quit with the chances as score, answers the ticker with key and saves under name. */
    static void saveScore(int chances, int key, String name) throws Exception
    {
        Phone phone = new Phone(scorecardUrl);
        KissKiss_N40_128_160 game = phone.game;
        phone.toMainMenu();
        phone.choose(0);
        Phone.waitUntil("the game", () -> phone.current() == game.gameCanvas);
        phone.press('5', '*');
        Phone.waitUntil("the pause menu", () -> KissKiss_N40_128_160.gameState == KissKiss_N40_128_160.GAMESTATE_PAUSE);
        // The chances are set only once the pause menu is showing, and they become the score
        // saved.
        game.gameCanvas.chances = chances;
        phone.press('5');
        assertEquals(KissKiss_N40_128_160.GAMESTATE_SUBMITSCORE, KissKiss_N40_128_160.gameState);
        // The key answers whether to send the score: '*' sends it, '#' keeps it at home.
        phone.press(key);
        ScoreScreen screen = (ScoreScreen) phone.current();
        screen.nameField.setString(name);
        //Save pressed twice saves once
        phone.command(0, 2);
        Phone.waitUntil("the game to quit", phone::destroyed);
    }

    static String scorecardText(Phone phone) throws Exception
    {
        phone.toMainMenu();
        phone.choose(4);
        phone.press('*');
        TitleScreen screen = phone.game.scorecardScreen;
        assertSame(screen, phone.current());
        Phone.waitUntil("the scorecard", () -> !((StringItem) screen.get(0)).getText().startsWith("Loading"));
        return ((StringItem) screen.get(0)).getText();
    }

    @Test
    public void topScoreOpensWithNothingSaved() throws Exception
    {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.choose(3);
        assertEquals(KissKiss_N40_128_160.GAMESTATE_TOP5SCORES, KissKiss_N40_128_160.gameState);
        phone.game.menuCanvas.paint(Image.createImage(176, 208).getGraphics());
        phone.press('5');
        assertEquals(KissKiss_N40_128_160.GAMESTATE_MAINMENU, KissKiss_N40_128_160.gameState);
        phone.quit();
    }

    @Test
    public void savedScoresComeBackOnTheNextStartBestFiveHighestFirst() throws Exception
    {
        int[] scores = { 5, 9, 7, 3, 11, 8 };
        // Each name carries '#', one of ScoreScreen's marks, so it is saved as "P5", "P9" and so
        // on; scores 5, 9, 7, 3, 11, 8 leave 3 out of the top five.
        for (int score : scores)
            saveScore(score, score == 9 ? -7 : '#', "P#" + score);

        Phone phone = new Phone();
        assertArrayEquals(new String[] { "P11", "P9", "P8", "P7", "P5" }, phone.game.topNames);
        assertArrayEquals(new int[] { 11, 9, 8, 7, 5 }, phone.game.topScores);
        // Each name is followed by its mark, its score, then the next mark; the three empty extras
        // end the record with "&$+".
        assertEquals("P11@11/P9*9~P8^8(P7)7!P5#5%&$+", ScoreScreen.scoreData);
        phone.quit();
    }

    @Test
    public void scoreSentWithYesIsListedOnTheGlobalScorecard() throws Exception
    {
        saveScore(4, '*', "Low");
        saveScore(12, '*', "High Kisser");
        saveScore(20, '#', "Kept home");

        Phone phone = new Phone(scorecardUrl);
        assertEquals("Kept home", phone.game.topNames[0]);
        // Only the two scores sent with '*' reach the server; 20 tops the saved scores but was
        // never sent.
        assertEquals("1. High Kisser  12\n2. Low  4\n", scorecardText(phone));
        phone.command(0, 1);
        assertSame(phone.game.menuCanvas, phone.current());
        assertEquals(KissKiss_N40_128_160.GAMESTATE_MAINMENU, KissKiss_N40_128_160.gameState);
        phone.quit();
    }

    @Test
    public void scorecardThatCannotBeReachedIsSaidSo() throws Exception
    {
        int port;
        // The port is taken from a socket that is closed again at once, so nothing listens on it
        // and the scorecard fetch fails.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        Phone phone = new Phone("http://localhost:" + port + "/scorecard");
        assertEquals("The Global Scorecard could not be reached.", scorecardText(phone));
        phone.quit();
    }
}
