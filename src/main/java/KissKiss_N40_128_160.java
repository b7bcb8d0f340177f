/*
 * Runs a 6x6 tile-kissing game as a MIDlet. A background thread repaints every 80 ms whichever of
 * two full-screen canvases activeCanvas names, and each canvas's paint both draws the screen and
 * moves its own state machine forward. MenuCanvas handles the startup bar, the intro, the main and
 * pause menus and the text screens through the static gameState, while GameCanvas plays a round
 * through roundState. A kiss raises a tile one stage; a stage-4 tile bursts and sends four
 * particles out that raise or burst further tiles, so one press can chain. Both canvases share the
 * board, the timers, textLines and gameState, which during play counts bursts instead of naming a
 * menu screen.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps every piece of game state in fields read and written by both inner canvases. The
 * constructor loads assets and starts the repaint thread, and startApp puts the menu canvas on
 * screen the first time only.
 */
public class KissKiss_N40_128_160 extends MIDlet implements Runnable {

    /**
     * Values stored in the byte soundOn; the menu toggle switches between them and decides whether
     * the intro and bonus players are started.
     */
    private final static int SOUND_OFF = 0;
    private final static int SOUND_ON = 1;

    //Menu canvas states (gameState)
    final static int GAMESTATE_STARTUP=-1;
    /**
     * gameState values used while MenuCanvas is current. GOLOADING and GOPAUSE last one paint
     * each, because that paint replaces them with the game or with PAUSE.
     */
    final static int GAMESTATE_INTRO=0;
    final static int GAMESTATE_MAINMENU=1;
    final static int GAMESTATE_INSTRUCTIONS=11;
    final static int GAMESTATE_TOP5SCORES=13;
    final static int GAMESTATE_GOLTOP5=14;
    final static int GAMESTATE_ABOUTUS=15;
    final static int GAMESTATE_PAUSE=99;
    final static int GAMESTATE_SUBMITSCORE=100;
    final static int GAMESTATE_GOLOADING=888;
    final static int GAMESTATE_GOPAUSE=999;

    //Canvas repainted by the thread (activeCanvas)
    final static int GAMESTATE_LOADING=0;
    /**
     * activeCanvas values read by run; STARTUP, LOADING and MENU all repaint menuCanvas, and only
     * GAME repaints gameCanvas.
     */
    final static int GAMESTATE_MENU=1;
    final static int GAMESTATE_GAME=2;

    Display display = null;
    /**
     * Highlighted row, shared by the main menu and the pause menu; up and down wrap it within the
     * current label array.
     */
    int selectedIndex;

    Thread thread;
    /**
     * Static and shared: it names the menu screen while MenuCanvas is shown, but GameCanvas reuses
     * it to count the bursts of a single kiss.
     */
    public static int gameState;
    byte soundOn=SOUND_ON;
    /**
     * Stays 1 until the intro music has been started once, so returning to the intro screen does
     * not restart it.
     */
    byte introPending=1;
    Player introPlayer;
    /**
     * Created lazily on the first GOLOADING paint; it stays null if creation fails, and tileHit
     * checks for that before starting it.
     */
    Player bonusPlayer=null;

    /**
     * First visible line of textLines on scrolling screens; the down key lets it reach
     * textLines.length-4 at most, and choosing a main-menu item resets it to 0.
     */
    int scrollOffset=0;

    /**
     * Five leaderboard rows filled by loadTopScores; when no saved data exists the names stay null
     * and the scores stay 0.
     */
    String[] topNames;
    int[] topScores;

    /**
     * Trailing segments of the saved score string, parsed after the five name and score pairs.
     */
    String extraDataOne;
    String extraDataTwo;
    String extraDataThree;

    /**
     * Round phase of GameCanvas: -1 shows the slide-in and the ticker, 0 is play, 1 is level
     * cleared, 2 is game over; paint and keyPressed also handle 3 and 4.
     */
    int roundState;
    /**
     * Recomputed by every play-phase paint: true while any board cell is non-zero.
     */
    boolean tilesLeft;
    /**
     * True while any particle is in flight; new kisses are refused until it clears, and so are the
     * game-over and level-clear checks.
     */
    boolean effectsActive;
    boolean paused=false;
    boolean newGameFlag=false;
    /**
     * Which canvas run repaints; it must match the canvas put on the display, because repaint on a
     * canvas that is not shown draws nothing.
     */
    int activeCanvas;
    /**
     * One counter reused by three animations: the startup bar width, the position of the sliding
     * man, and the ticker scroll phase. Each path resets or sets it before it is used.
     */
    int transitionOffset;
    /**
     * Frames left to flash the combo banner; a 4-burst combo sets it to 10 and drawComboBonus
     * counts it down.
     */
    int comboTimer=0;

    /**
     * Indexed [y][x]. 0 is empty and 1 to 4 are tile stages; hitting a stage-4 tile bursts it back
     * to 0.
     */
    int[][] board=new int[6][6];
    /**
     * One timer per cell at index y*6+x. A positive value counts down the flash shown after a hit,
     * a negative value counts the burst frames, and 0 means idle.
     */
    int[] tileTimers=new int[36];
    Random random=new Random();

    /**
     * Shared by the menu text screens and the in-game ticker; nextLevel and several menu paths
     * replace it, so its content depends on the screen shown last.
     */
    String[] textLines;

    /**
     * Seven tile images: index 0 draws stage 1, indexes 1 to 3 draw stages 2 to 4, and indexes 4
     * to 6 are the flash frames of stages 2 to 4 drawn just after a hit.
     */
    Image[] sumoImages;
    Image[] fireImages;
    Image focusPane;
    Image textBox;
    /**
     * Two burst frames; drawBoard picks between them from the negative cell timer divided by 3.
     */
    Image burstImages[];
    Image boxImage;
    Image comboBonus;
    Image comboBonusAlt;
    Image gameOverImage;
    Image loadingImage;
    Image menuTitle;
    Image arrowDown;
    Image arrowUp;
    /**
     * Glyphs 0 to 9 used to print chances as two digits, so chances must stay between 0 and 99 for
     * chances/10 to index this array.
     */
    Image digitImages[];
    Image xImage;
    /**
     * Glyph-strip images passed to textRenderer.setFont; the highlight and plain pair for each
     * size mark the selected and unselected menu rows.
     */
    Image menuHighlight,menuPlain;
    Image helpHighlight,helpPlain;

    TextRenderer textRenderer=new TextRenderer();

    /**
     * Fill sizes for full-screen clears; most layout coordinates are centred on x=64 in a 128-wide
     * area.
     */
    int kWidth=176;
    int kHeight=208;

    TitleScreen scorecardScreen=new TitleScreen(this);
    MenuCanvas menuCanvas=new MenuCanvas();
    GameCanvas gameCanvas=new GameCanvas();

    /**
     * Draws and drives every non-game screen; paint dispatches on gameState, and some states
     * switch screens or canvases from inside paint.
     */
    class MenuCanvas extends FullCanvas
    {
        /**
         * Positions must match the main-menu cases of activateSelection; entry 2 is rewritten by
         * the sound toggle to show the action the next press will take.
         */
        String menuLabels[] = { "Start Game", "Instructions", "Sound Off", "Top Score", "Global Scorecard", "About Pinegrove", "Exit" };
        /**
         * Positions must match the pause-menu cases of activateSelection.
         */
        String pauseLabels[] = { "Save Score & Quit", "Continue", "New Game", "Main Menu", "Exit" };

        /**
         * Called about every 80 ms through run. Besides drawing, it advances the startup bar,
         * starts the intro music and completes the GOLOADING and GOPAUSE transitions.
         */
        public final void paint(Graphics g)
        {
            switch(gameState)
            {
                case GAMESTATE_STARTUP:
                    g.setColor(0xffffff);
                    g.fillRect(0,0,kWidth,kHeight);

                    // loadingImage may be null here once a background loader has dropped it, but
                    // this state only runs before any background has loaded.
                    g.drawImage(loadingImage,64,60,Graphics.HCENTER|Graphics.VCENTER);

                    g.setColor(0x000000);
                    g.drawRect(14,120,101,5);

                    g.setColor(0xff0000);
                    // The bar grows 4 pixels per paint from 0, so widths 0 to 100 take 26 paints,
                    // roughly two seconds, before the 104 check below ends startup.
                    g.fillRect(15,121,transitionOffset,4);
                    transitionOffset+=4;

                    // Switching to GAMESTATE_LOADING keeps run repainting this canvas;
                    // transitionOffset is cleared so the game slide-in later starts from 0.
                    if(transitionOffset>100)
                    {
                        activeCanvas=GAMESTATE_LOADING;
                        gameState=GAMESTATE_INTRO;
                        transitionOffset=0;
                        return;
                    }
                    break;
                case GAMESTATE_INTRO:
                    // Only the first intro paint with sound on starts playback; an exception,
                    // including a null player, is swallowed, and the screen still draws.
                    if (soundOn==SOUND_ON && introPending==1)
                    {
                        introPending=0;
                        try
                        {
                            introPlayer.start();
                        }catch (Exception e){}
                    }
                    g.setColor(0x000000);
                    g.fillRect(0,0,kWidth,kHeight);
                    drawIntroBackground(g);
                    break;
                case GAMESTATE_MAINMENU:
                    drawBackdrop(g);
                    drawMenuTitle(g);
                    ////////////////////////////////////////
                    drawMenuItems(g,menuLabels,selectedIndex);
                    ////////////////////////////////////////
                    break;
                case GAMESTATE_INSTRUCTIONS:
                    ////////////////////////////////////////////
                    drawBackdrop(g);
                    // The pill-shaped title bar drawTextPanel draws sits behind the heading
                    // written at y 34.
                    drawTextPanel(g, 14, 33);
                    ////////////////////////////////////////////
                    textRenderer.setFont(menuPlain,1);
                    textRenderer.drawString(g,"Instructions",64,34);
                    /////////////////////////////////////////////
                    drawTextLines(g,textLines,scrollOffset);
                    /////////////////////////////////////////////
                    break;
                // Draws the leaderboard as three stacked panels with a vertical divider at x 64
                // splitting the name and score columns.
                case GAMESTATE_TOP5SCORES:
                    drawMenuBackground(g);
                    //Title Panel
                    g.setColor(0xff0000);
                    g.fillRect(7,15,114,15);
                    //Sub-Title Panel
                    g.setColor(0x4b4437);
                    g.fillRect(7,30,114,15);
                    //Content Panel
                    g.setColor(0xffffff);
                    g.fillRect(7,45,114,60);
                    //Boarders
                    g.setColor(0x000000);
                    g.drawRect(7,15,114,15); //Title Panel
                    g.drawRect(7,30,114,15); //Sub-Title Panel
                    g.drawRect(7,45,114,60); //Content Panel
                    g.drawRect(64,30,0,75);
                    /////////////////////////////////////////////////////////////////
                    textRenderer.setFont(helpHighlight,2);
                    for(int i=0;i<5;i++)
                    {
                        // Rows fall at y 52, 62, ..., 92; each score is converted with +"" so 0
                        // prints for empty slots.
                        textRenderer.drawString(g,topScores[i]+"",94,82+10*i-30);
                    }
                    for(int i=0;i<5;i++)
                    {
                        textRenderer.drawString(g,topNames[i],42,82+10*i-30);
                    }
                    /////////////////////////////////////////////////////////////////
                    textRenderer.setFont(menuPlain,1);
                    textRenderer.drawString(g,"Name",31,34);
                    textRenderer.drawString(g,"Score",95,34);
                    textRenderer.setFont(menuHighlight,1);
                    textRenderer.drawString(g,"TOP 5",64,17);
                    /////////////////////////////////////////////////////////////////
                    break;
                // textLines is replaced on every paint here, and the scroll keys read that array
                // to limit scrollOffset.
                case GAMESTATE_GOLTOP5:
                    drawBackdrop(g);
                    ////////////////////////////////////////////
                    drawTextPanel(g, 14, 33);
                    ////////////////////////////////////////////
                    textRenderer.setFont(menuPlain,1);
                    textRenderer.drawString(g,"Global Scorecard",64,34);
                    ////////////////////////////////////////////
                    textLines = new String[]{
                          "Retrieval of",
                          "Global Scorecard",
                          "will depend on",
                          "carrier networks",
                          "and handset",
                          "compatibility"
                    };
                    ////////////////////////////////////////////
                    drawTextLines(g,textLines,scrollOffset);
                    /////////////////////////////////////////////
                    textRenderer.setFont(helpPlain,2);
                    // Labels for the keys keyPressed and activateSelection handle in this state:
                    // pound returns to the main menu and star opens scorecardScreen.
                    textRenderer.drawString(g,"Back(#)",103,115);
                    textRenderer.drawString(g,"Continue(*)",35,115);
                    /////////////////////////////////////////////
                    break;
                case GAMESTATE_ABOUTUS:
                    drawBackdrop(g);
                    drawTextPanel(g, 14, 33);
                    ////////////////////////////////////////////
                    textRenderer.setFont(menuPlain,1);
                    textRenderer.drawString(g,"About Pinegrove",64,34);
                    ////////////////////////////////////////////
                    textLines = new String[]{
                          "Did you know that",
                          "Fugu is a fatal",
                          "delicacy? Now",
                          "experience the",
                          "same heart",
                          "pounding but yet",
                          "deliciously",
                          "prepared menu",
                          "of games @",
                          "www.pinegrove.example.",
                          "What r u waiting",
                          "for? Get Hooked!"
                    };
                    ////////////////////////////////////////////
                    drawTextLines(g,textLines,scrollOffset);
                    ////////////////////////////////////////////
                    break;
                case GAMESTATE_PAUSE:
                    drawBackdrop(g);
                    drawMenuTitle(g);
                    ////////////////////////////////////////
                    drawMenuItems(g,pauseLabels,selectedIndex);
                    ////////////////////////////////////////
                    break;
                // Shows an explanation and a Yes or No choice; star opens the score dialog with
                // prompt true and pound with prompt false.
                case GAMESTATE_SUBMITSCORE:
                    g.setColor(0xffffff);
                    g.fillRect(0,0,kWidth,kHeight);
                    textLines = new String[]{
                          "Submit your score",
                          "to compete with",
                          "gamers all round",
                          "the globe. (This",
                          "feature will",
                          "depend on carrier",
                          "networks and",
                          "handest",
                          "compatibility. )"
                    };
                    // drawBackdrop paints over the white fill drawn just above.
                    drawBackdrop(g);
                    ////////////////////////////////////////////
                    drawTextLines(g,textLines,scrollOffset);
                    /////////////////////////////////////////////
                    textRenderer.setFont(helpPlain,2);
                    textRenderer.drawString(g,"No(#)",98,115);
                    textRenderer.drawString(g,"Yes(*)",30,115);
                    /////////////////////////////////////////////
                    break;
                // Runs for one paint: shows LOADING, makes sure the bonus player exists, then
                // hands the display and the repaint thread to gameCanvas.
                case GAMESTATE_GOLOADING:
                    drawLoading(g);

                    try
                    {
                        // Created once and reused across games; any failure leaves it null and
                        // play goes on without the bonus sound.
                        if(bonusPlayer==null)
                        {
                            InputStream is = getClass().getResourceAsStream("/bonus.mid");
                            bonusPlayer = Manager.createPlayer(is, "audio/midi");
                            bonusPlayer.prefetch();
                            bonusPlayer.realize();
                        }
                    } catch (Exception e) {}

                    // A pause begun before the menu was opened is cleared so the round resumes
                    // playable.
                    paused = false;
                    activeCanvas=GAMESTATE_GAME;
                    selectedIndex=0;
                    System.out.println("menu to game"+newGameFlag);
                    //During play gameState counts the bursts of one kiss
                    gameState=0;
                    display.setCurrent(gameCanvas);
                    break;
                // One-paint transition from the game: LOADING is drawn once, and the next paint
                // shows the pause menu.
                case GAMESTATE_GOPAUSE:
                    drawLoading(g);
                    gameState=GAMESTATE_PAUSE;
                    break;
                default:
                    break;
            }
        }

        /**
         * Black clear followed by the shared menu background, which may be missing if its image
         * failed to load.
         */
        private void drawBackdrop(Graphics g)
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, kWidth, kHeight);
            drawMenuBackground(g);
        }

        /**
         * Main-menu rows use the size-1 glyphs and every other caller uses size 2; row i is
         * centred at x 64, y 33+10*i.
         */
        private void drawMenuItems(Graphics g,String labels[],int index)
        {
            for(int i=0;i<labels.length;i++)
            {
                if(gameState==GAMESTATE_MAINMENU)
                {
                    if(index==i)
                        textRenderer.setFont(menuHighlight,1);
                    else
                        textRenderer.setFont(menuPlain,1);
                }
                else
                {
                    if (index==i)
                        textRenderer.setFont(helpHighlight,2);
                    else
                        textRenderer.setFont(helpPlain,2);
                }
                textRenderer.drawString(g,labels[i],64,33+10*i);
            }
        }

        /**
         * Every key path ends in an immediate repaint, so the screen updates without waiting for
         * the next thread tick.
         */
        public final void keyPressed(int keyCode)
        {
            switch (keyCode)
            {
                // Back: returns to the main menu from any state, except submit-score, where it
                // opens the score dialog without the prompt.
                case -7:
                case Canvas.KEY_POUND:
                    if (gameState==GAMESTATE_SUBMITSCORE)
                    {
                        showScoreScreen(false);
                        break;
                    }
                    gameState=GAMESTATE_MAINMENU;
                    break;
                // Select keys all route through activateSelection, which acts on gameState and
                // selectedIndex.
                case -6:
                case -5:
                case Canvas.KEY_STAR:
                case Canvas.KEY_NUM5:
                    activateSelection();
                    break;
                // Down wraps the menu highlight to 0 after the last row, and on text screens
                // scrolls by one line until four lines remain.
                case -2:
                case Canvas.KEY_NUM8:
                {
                    switch(gameState)
                    {
                        case GAMESTATE_MAINMENU:
                        {
                            if (selectedIndex >= (menuLabels.length-1))
                                selectedIndex = 0;
                            else
                                selectedIndex++;
                            break;
                        }
                        case GAMESTATE_INSTRUCTIONS:
                        case GAMESTATE_GOLTOP5:
                        case GAMESTATE_ABOUTUS:
                        case GAMESTATE_SUBMITSCORE:
                        {
                            // Example: 13 instruction lines allow offsets 0 to 9, and at offset 9
                            // the last four lines show.
                            if (scrollOffset < (textLines.length-4))
                                scrollOffset++;
                            break;
                        }
                        case GAMESTATE_PAUSE:
                        {
                            if (selectedIndex >= (pauseLabels.length-1))
                                selectedIndex = 0;
                            else
                                selectedIndex++;
                            break;
                        }
                    }
                    break;
                }
                // Up wraps the highlight from 0 to the last row, and on text screens scrolls back
                // to offset 0 at most.
                case -1:
                case Canvas.KEY_NUM2:
                {
                    switch(gameState)
                    {
                        case GAMESTATE_MAINMENU:
                            //switch between highlighted/selected menu option.
                            if (selectedIndex <= 0)
                                selectedIndex += (menuLabels.length-1);
                            else
                                selectedIndex--;
                            break;
                        case GAMESTATE_INSTRUCTIONS:
                        case GAMESTATE_GOLTOP5:
                        case GAMESTATE_ABOUTUS:
                        case GAMESTATE_SUBMITSCORE:
                        {
                            //scroll the text back one line.
                            if (scrollOffset > 0)
                                scrollOffset--;
                            break;
                        }
                        case GAMESTATE_PAUSE:
                        {
                            //switch between highlighted/selected pause option.
                            if (selectedIndex <= 0)
                                selectedIndex += (pauseLabels.length-1);
                            else
                                selectedIndex--;
                            break;
                        }
                    }
                    break;
                }
            }
            repaint();
        }

        /**
         * Acts on the select key for the current gameState; the new screen appears when keyPressed
         * repaints afterwards.
         */
        private void activateSelection()
        {
            switch(gameState)
            {
                // Any select key skips the intro.
                case GAMESTATE_INTRO:
                {
                    transitionOffset=0;
                    gameState=GAMESTATE_MAINMENU;
                    break;
                }
                // scrollOffset is cleared first so whichever text screen opens next starts at its
                // top line.
                case GAMESTATE_MAINMENU:
                    scrollOffset=0;
                    switch (selectedIndex)
                    {
                        // Start Game: stops the intro music, clears every timer, particle and
                        // combo, builds a new board with 15 chances at level 1, and lets GOLOADING
                        // switch canvases.
                        case 0:
                            try
                            {
                                introPlayer.stop();
                            }catch (Exception e){}
                            // Nulls all 36 particle slots so no leftover particle from an earlier
                            // game keeps effectsActive true.
                            for(int i=0;i<6*6;i++)
                            {
                                tileTimers[i]=0;
                                gameCanvas.particles[i]=null;
                            }
                            comboTimer=0;

                            gameCanvas.tickerIndex=0;
                            gameCanvas.nextLevel();
                            gameCanvas.chances = 15;
                            gameCanvas.level=1;
                            // -1 makes the round open with the slide-in and the ticker before
                            // play.
                            roundState = -1;

                            randomizeBoard();

                            newGameFlag = false;
                            gameState=GAMESTATE_GOLOADING;
                            break;
                        // The instructions are set here once; keyPressed scrolls them through
                        // scrollOffset.
                        case 1:
                            gameState=GAMESTATE_INSTRUCTIONS;
                            textLines = new String[]{
                                "You start with 15",
                                "chances to kiss.",
                                "Kiss those luscious",
                                "lips till they",
                                "burst with love.",
                                "Create combos to",
                                "earn more kissing",
                                "chances.",
                                "Get 5 bonus kissing",
                                "chances for each",
                                "level cleared. How",
                                "many levels can",
                                "you clear?"
                            };
                            break;
                        // When sound is on, this turns it off and stops the intro. When off, it
                        // turns sound on and builds and starts a new intro player, replacing the
                        // old one.
                        case 2:
                            if (soundOn==SOUND_ON)
                            {
                                menuLabels[2]="Sound On";
                                soundOn=SOUND_OFF;
                                try
                                {
                                    introPlayer.stop();
                                }catch (Exception e){}
                            }
                            else if (soundOn==SOUND_OFF)
                            {
                                menuLabels[2]="Sound Off";
                                soundOn=SOUND_ON;
                                try
                                {
                                    InputStream is = getClass().getResourceAsStream("/intro.mid");
                                    introPlayer = Manager.createPlayer(is, "audio/midi");
                                    introPlayer.prefetch();
                                    introPlayer.realize();
                                    introPlayer.start();
                                }catch (Exception e){}
                            }
                            break;
                        case 3:
                            gameState=GAMESTATE_TOP5SCORES;
                            break;
                        case 4:
                            gameState=GAMESTATE_GOLTOP5;
                            break;
                        case 5:
                            gameState=GAMESTATE_ABOUTUS;
                            break;
                        case 6:
                            quit();
                            break;
                    }
                    break;
                case GAMESTATE_INSTRUCTIONS:
                case GAMESTATE_TOP5SCORES:
                case GAMESTATE_ABOUTUS:
                {
                    gameState=GAMESTATE_MAINMENU;
                    break;
                }
                // Hands the display to scorecardScreen; this canvas stays in GOLTOP5 behind it.
                case GAMESTATE_GOLTOP5:
                {
                    System.out.println("asdasdasd");
                    display.setCurrent(scorecardScreen);
                    scorecardScreen.start();
                    break;
                }
                // Pause menu opened from play through GOPAUSE; the board, chances and level are
                // still as the round left them.
                case GAMESTATE_PAUSE:
                    switch (selectedIndex)
                    {
                        case 0:
                            gameState=GAMESTATE_SUBMITSCORE;
                            break;
                        // Continue: roundState 0 resumes play on the same board, skipping the
                        // slide-in.
                        case 1:
                            selectedIndex=0;
                            roundState = 0;
                            gameState=GAMESTATE_GOLOADING;
                            break;
                        // New Game from pause repeats the Start Game reset without stopping the
                        // intro player.
                        case 2:
                            for(int i=0;i<6*6;i++)
                            {
                                tileTimers[i]=0;
                                gameCanvas.particles[i]=null;
                            }
                            randomizeBoard();

                            gameCanvas.tickerIndex=0;
                            roundState = -1;
                            gameCanvas.nextLevel();
                            gameCanvas.chances = 15;
                            comboTimer=0;

                            gameCanvas.level=1;

                            gameState=GAMESTATE_GOLOADING;
                            break;
                        // Main Menu leaves the game state as it was; a later Start Game resets it.
                        case 3:
                            selectedIndex=0;
                            gameState=GAMESTATE_MAINMENU;
                            break;
                        case 4:
                            quit();
                            break;
                    }
                    break;
                // Yes on the submit screen opens the score dialog with prompt true and the current
                // chances as the score.
                case GAMESTATE_SUBMITSCORE:
                {
                    showScoreScreen(true);
                    break;
                }
            }
        }
    }

    /**
     * Plays one round at a time. Keys change the board through tileHit; each paint draws the
     * board, moves the particles (which can burst more tiles) and checks for game over or level
     * clear.
     */
    class GameCanvas extends FullCanvas
    {
        /**
         * Board cell under the focus frame; moveCursor wraps both coordinates within 0 to 5.
         */
        int cursorX=0;
        int cursorY=0;
        /**
         * Kisses left: each kiss costs one, a 4-burst combo adds one, and clearing a level adds
         * five.
         */
        int chances=15;
        int level=1;

        /**
         * Fixed pool of particle slots; a null slot is free.
         */
        particle[] particles = new particle[36];

        /**
         * The three text rows the ticker shows, oldest first; drawTicker shifts them up and feeds
         * in textLines entries.
         */
        String ticker[] = {"","",""};
        int tickerIndex=0;

        /**
         * Runs while the outer instance is still initialising its fields, so tileTimers is already
         * allocated, being declared earlier.
         */
        GameCanvas()
        {
            for(int i=0;i<6*6;i++)
                tileTimers[i]=0;
            roundState = -1;
            transitionOffset = 0;
        }

        /**
         * One flying particle. posX and posY use a logical grid of 28 units per cell, and
         * direction 0 to 3 moves left, up, right and down.
         */
        private class particle
        {
            int posX;
            int posY;
            int direction;

            particle(int posX,int posY,int direction)
            {
                this.posX=posX;
                this.posY=posY;
                this.direction=direction;
            }
        }

        /**
         * Called about every 80 ms. In phase 0 it also moves the particles, decrements timers and
         * sets roundState to 1 or 2 when the round ends.
         */
        public final void paint(Graphics g)
        {
            switch(roundState)
            {
              // Slide-in phase: the man enters from the right, then the ticker scrolls the level
              // text until the select key starts play.
              case -1:
              {
                  drawGameBackdrop(g);
                  //Print Chances Array
                  g.drawImage(digitImages[chances/10],54+4,131,Graphics.TOP|Graphics.LEFT);
                  g.drawImage(digitImages[chances%10],54+4+10,131,Graphics.TOP|Graphics.LEFT);

                  // transitionOffset 0 to 51 in steps of 3 gives 18 frames. x=(176-t)*128/176
                  // moves from 128 at t=0 to 90 at t=51.
                  if (transitionOffset<54)
                  {
                      drawMan(g,(kWidth-transitionOffset)*128/176,0,Graphics.TOP|Graphics.LEFT);
                      transitionOffset+=3;
                      break;
                  }
                  else
                  {
                      drawTicker(g,textLines);
                      drawManAt(g,128,0);
                      transitionOffset++;
                      break;
                  }
              }
              // Draws a Yes and No prompt over the game backdrop, keyed by star and pound.
              case 4:
              {
                  drawGameBackdrop(g);
                  //////////////////////////////////////////
                  textRenderer.setFont(helpHighlight,2);
                  textRenderer.drawString(g,"Yes(*)",25,190);
                  textRenderer.drawString(g,"No(#)",kWidth-25,190);
                  //////////////////////////////////////////
                  break;
              }
              case 2:
              {
                  drawGameOver(g);
                  break;
              }
              case 1:
              {
                  drawLevelUpScreen(g);
                  break;
              }
              case 0:
              {
                  // While paused only a banner is drawn over the last frame, so timers and
                  // particles freeze.
                  if (paused)
                  {
                      g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
                      g.setColor(0xffffff);
                      g.fillRect(0,60,128,16);
                      textRenderer.setFont(menuHighlight,1);
                      textRenderer.drawString(g,"PAUSED",64,60);
                      break;
                  }

                  drawGameBackdrop(g);

                  g.setColor(0xa8682b);
                  textRenderer.setFont(menuPlain,1);
                  textRenderer.drawString(g,"LEVEL",104,130);
                  textRenderer.drawString(g,level+"",104,137);

                  // Draws tiles and advances their timers; its result decides the level-clear
                  // check below.
                  tilesLeft=drawBoard(g);

                  // After select sets transitionOffset to 70, the man slides off in five frames:
                  // 70, 55, 40, 25, 10.
                  if( transitionOffset > 0)
                  {
                      drawMan(g,(kWidth-transitionOffset)*128/176,0,Graphics.TOP|Graphics.LEFT);
                      transitionOffset-=15;
                  }
                  // Focus frame centred on the cell, using the same 20 by 18 spacing as the tiles.
                  g.drawImage(focusPane,14+cursorX*20,10+cursorY*18,Graphics.HCENTER|Graphics.VCENTER);

                  g.drawImage(digitImages[chances/10],54+4,131,Graphics.TOP|Graphics.LEFT);
                  g.drawImage(digitImages[chances%10],54+4+10,131,Graphics.TOP|Graphics.LEFT);

                  // Moves particles and may call tileHit, so bursts can chain within this paint.
                  effectsActive = updateParticles(g);

                  drawComboBonus(g);

                  // Game over waits for all particles to land, so a chain fired by the last kiss
                  // can still clear tiles.
                  if (!effectsActive && chances <= 0)
                  {
                      roundState=2;
                  }

                  // Checked after the game-over test, so clearing the board with the last chance
                  // counts as a level clear.
                  if (!tilesLeft && !effectsActive)
                      roundState=1;

                  break;
              }
            }
        }

        /**
         * Returns true if any cell is non-zero. Positive timers show the flash image while above
         * 15, then drop to 0 once they fall below 10. Negative timers step the burst animation.
         */
        private boolean drawBoard(Graphics g)
        {
            boolean tilesLeft = false;
            for(int y=0;y<6;y++)
            {
                for(int x=0;x<6;x++)
                {
                    if (board[y][x]!=0)
                    {
                        if (board[y][x]!=1)
                        {
                            // A hit sets the timer to 20, so frames 20 to 16 show the flash image
                            // at index stage+2.
                            if (tileTimers[y*6+x]>15)
                            {
                                g.drawImage(sumoImages[board[y][x]-1+3],14+20*x,10+18*y,Graphics.HCENTER|Graphics.VCENTER);
                            }
                            else
                            {
                                g.drawImage(sumoImages[board[y][x]-1],14+20*x,10+18*y,Graphics.HCENTER|Graphics.VCENTER);
                                // Timers from 15 down to 10 keep counting; below 10 the flash ends
                                // at once.
                                if (tileTimers[y*6+x]<10)
                                tileTimers[y*6+x]=0;
                            }
                            if (tileTimers[y*6+x]!=0)
                            tileTimers[y*6+x]--;
                        }
                        else
                        {
                            // Stage 1 has no flash image, so its timer is cleared every frame.
                            tileTimers[y*6+x]=0;
                            g.drawImage(sumoImages[0],14+20*x,10+18*y,Graphics.HCENTER|Graphics.VCENTER);
                        }
                        tilesLeft = true;
                    }

                    //Negative timers play the burst animation
                    if (tileTimers[y*6+x]<0)
                    {
                        // A burst starts at -1. The frame index -t/3 is 0 for t=-1 and -2 and 1
                        // for t=-3 to -5, and the reset past -5 ends it after five frames.
                        drawBurst(g,-tileTimers[y*6+x]/3,y,x);
                        tileTimers[y*6+x]--;
                        if (tileTimers[y*6+x]<-5)
                        {
                            tileTimers[y*6+x]=0;
                        }
                    }
                }
            }
            return tilesLeft;
        }

        /**
         * Frames outside 0 and 1 are ignored, so the burst array is never indexed past its end.
         */
        private void drawBurst(Graphics g,int status,int y,int x)
        {
            if(status==1 || status==0)
            g.drawImage(burstImages[status],14+20*x,10+18*y,Graphics.HCENTER|Graphics.VCENTER);
        }

        /**
         * Draws each live particle, moves it 5 units, drops it at the board edge, and otherwise
         * checks whether it now overlaps a tile. Returns true if any particle was live at the
         * start of this frame.
         */
        private boolean updateParticles(Graphics g)
        {
            boolean stillAnimating = false;
            for(int i=0;i<36;i++)
            {
                if(particles[i]!=null)
                {
                    stillAnimating = true;
                    // Logical units scale to screen pixels: x by 128/176 plus 12, and y by 110/176
                    // plus 10. So cell 2 starting at x=57 draws at 53.
                    g.drawImage(fireImages[ particles[i].direction ],particles[i].posX*128/176+12,particles[i].posY*110/176+10,Graphics.HCENTER|Graphics.VCENTER);
                    switch(particles[i].direction)
                    {
                        // Bounds: left and up stop at 3 or less, right at 133 or more, down at 132
                        // or more. Each keeps the later tile lookup inside the 6x6 board.
                        case 0:
                            particles[i].posX-=5;
                            if(particles[i].posX<=3)
                            particles[i] = null;
                            break;
                        case 1:
                            particles[i].posY-=5;
                            if(particles[i].posY<=3)
                            particles[i] = null;
                            break;
                        case 2:
                            particles[i].posX+=5;
                            if(particles[i].posX>=133)
                            particles[i] = null;
                            break;
                        case 3:
                            particles[i].posY+=5;
                            if(particles[i].posY>=133-1)
                            particles[i] = null;
                            break;
                    }
                    // A particle removed at the edge has no slot left to test for a hit.
                    if (particles[i]==null)
                        continue;
                    // A hit removes the particle after tileHit has raised or burst the tile it
                    // struck.
                    if (particleHitsTile(i))
                        particles[i]=null;
                }
            }
            return stillAnimating;
        }

        private void drawGameBackdrop(Graphics g)
        {
          g.setColor(0xffffff);
          g.fillRect(0,0,kWidth,kHeight);

          drawGameBackground(g);
        }

        /**
         * Frames 7 and 3 of the 10-frame countdown show the first banner and the other eight show
         * the second, giving a flicker.
         */
        private void drawComboBonus(Graphics g)
        {
            if (comboTimer!=0)
            {
                if (comboTimer%4>2)
                    g.drawImage(comboBonus,64,64,Graphics.HCENTER|Graphics.VCENTER);
                else
                    g.drawImage(comboBonusAlt,64,64,Graphics.HCENTER|Graphics.VCENTER);
                comboTimer--;
            }
        }

        /**
         * Scrolls three lines up one pixel per frame, shifting in a new line every 12 frames, and
         * masks the text outside the box by redrawing textBox within clip strips.
         */
        private void drawTicker(Graphics g,String strings[])
        {
            g.drawImage(textBox,0,0,Graphics.TOP|Graphics.LEFT);

            // In Java a negative remainder keeps its sign: at t=54 the phase is -4 and the text
            // sits 4 pixels lower, and the first shift comes at t=58.
            if ((transitionOffset-70)%12==0)
            {
                ticker[0]=ticker[1];
                ticker[1]=ticker[2];
                if ( tickerIndex < strings.length )
                    ticker[2]=strings[tickerIndex];
                else
                    ticker[2]="";
                tickerIndex++;
                // The index wraps at length+3, so three blank rows push the last line out before
                // the text repeats; with 12 lines it resets after index 14.
                if (tickerIndex==strings.length+3) tickerIndex=0;
            }

            textRenderer.setFont(helpPlain,2);

            // The newest line sits at the bottom row, y 39 minus the phase, and each row rises by
            // one pixel per frame.
            textRenderer.drawString(g,ticker[2],50,39-(transitionOffset-70)%12);
            textRenderer.drawString(g,ticker[1],50,27-(transitionOffset-70)%12);
            textRenderer.drawString(g,ticker[0],50,15-(transitionOffset-70)%12);

            // Redraws the box over the top 10 rows and the area below y 39 to hide lines that have
            // scrolled past, then restores a 128 by 160 clip for later drawing.
            g.setClip(0,0,128,10);
            g.drawImage(textBox,0,0,Graphics.TOP|Graphics.LEFT);
            g.setClip(0,39,176,50);
            g.drawImage(textBox,0,0,Graphics.TOP|Graphics.LEFT);
            g.setClip(0,0,128,160);
        }

        /**
         * The chances shown here do not yet include the five bonus chances that the pound key
         * adds.
         */
        private void drawLevelUpScreen(Graphics g)
        {
              g.setColor(0xe8e4c7);
              g.fillRect(0,0,kWidth,kHeight);

              drawMenuBackground(g);
              drawMan(g,128,0,Graphics.TOP|Graphics.RIGHT);

              textRenderer.setFont(helpPlain,2);
              textRenderer.drawString(g,"Your kissing ",52,35);
              textRenderer.drawString(g,"skills are ,",52,45);
              textRenderer.drawString(g,"improving move",52,55);
              textRenderer.drawString(g,"on to the ",52,65);
              textRenderer.drawString(g,"next level ",52,75);

              ///////////////////////////////////
              //Info Image
              g.drawImage(boxImage,18,84,Graphics.TOP|Graphics.LEFT);
              //Print Chances Array
              g.drawImage(digitImages[chances/10],62,90,Graphics.TOP|Graphics.LEFT);
              g.drawImage(digitImages[chances%10],73,90,Graphics.TOP|Graphics.LEFT);
              //Print X
              g.drawImage(xImage,48,90,Graphics.TOP|Graphics.LEFT);
              ///////////////////////////////////

              ////////////////////////////////////
              textRenderer.drawString(g,"Save Score",35,110);
              textRenderer.drawString(g,"& Quit",35,110+8);

              textRenderer.drawString(g,"Level Up",98,110+6);
              ////////////////////////////////////
        }

        /**
         * Finds the cell under the particle's leading edge in the logical grid. Left and up use
         * the particle origin; right and down add 33. Example: a right particle from cell 2 moves
         * to x=62, and (62-1+33)/28 is cell 3.
         */
        private boolean particleHitsTile(int i)
        {
            switch(particles[i].direction)
            {
                case 1:
                case 0:
                    // Left and up share a test: column (posX-1)/28, row posY/28. For a left
                    // particle at posX 52, column 51/28 is 1.
                    if(board[(particles[i].posY)/(28)][(particles[i].posX-1)/(28)]!=0 )
                    {
                        //Stop the particle at the tile it hit.
                        tileHit((particles[i].posX-1)/(28),(particles[i].posY)/(28));
                        return true;
                    }
                    break;
                case 2:
                    if(board[(particles[i].posY)/(28)][(particles[i].posX-1+33)/(28)]!=0 )
                    {
                        //Stop the particle at the tile it hit.
                        tileHit((particles[i].posX-1+33)/(28),(particles[i].posY)/(28));
                        return true;
                    }
                    break;
                case 3:
                    // Down adds 33 to y: a particle from row 1 at posY 33 tests row 66/28, which
                    // is 2.
                    if(board[(particles[i].posY+33)/(28)][(particles[i].posX-1)/(28)]!=0 )
                    {
                        //Stop the particle at the tile it hit.
                        tileHit((particles[i].posX-1)/(28),(particles[i].posY+33)/(28));
                        return true;
                    }
                    break;
            }
            return false;
        }

        /**
         * Dispatches on roundState; the direction keys then move the cursor only when play is
         * active after the switch.
         */
        public final void keyPressed(int keyCode)
        {
            switch (keyCode)
            {
                // Pound toggles pause in play, and on the level-clear screen starts the next
                // level.
                case -7:
                case Canvas.KEY_POUND:
                {
                    switch (roundState)
                    {
                        case 0:
                        {
                            paused = !paused;
                            break;
                        }
                        // Level up: adds 5 chances, clears the combo, builds a new board and text,
                        // and returns to the slide-in. The cursor keeps its place.
                        case 1:
                        {
                            level++;
                            nextLevel();
                            chances+=5;
                            comboTimer=0;
                            randomizeBoard();
                            tickerIndex=0;
                            roundState = -1;
                            break;
                        }
                        case 3:
                        {
                            showScoreScreen(false);
                            break;
                        }
                    }
                    break;
                }
                // Star opens the pause menu through GOPAUSE; the menu canvas takes over the
                // repaint thread.
                case -6:
                case Canvas.KEY_STAR:
                {
                    switch (roundState)
                    {
                        case 0:
                        case 1:
                        {
                            activeCanvas=GAMESTATE_MENU;
                            gameState=GAMESTATE_GOPAUSE;
                            display.setCurrent(menuCanvas);
                            break;
                        }
                        case 3:
                        {
                            showScoreScreen(true);
                            break;
                        }
                    }
                    break;
                }
                case -5:
                case Canvas.KEY_NUM5:
                {
                    switch(roundState)
                    {
                        // Skips the slide-in: setting transitionOffset to 70 makes play open with
                        // the slide-out.
                        case -1:
                            transitionOffset=70;
                            roundState = 0;
                            break;
                        case 0:
                        {
                            // A kiss is refused while particles fly, while paused or with no
                            // chances left; this keeps chances from going negative.
                            if (!effectsActive && !paused && chances>0)
                            {
                                chances-=1;
                                // Restarts the burst count so only bursts from this kiss count
                                // toward the combo.
                                gameState=0;
                                tileHit(cursorX,cursorY);
                            }
                            break;
                        }
                        case 2:
                        {
                            activeCanvas=GAMESTATE_MENU;
                            gameState=GAMESTATE_MAINMENU;
                            display.setCurrent(menuCanvas);
                            break;
                        }
                    }
                    break;
                }
            }
            // After select has just moved roundState from -1 to 0, this still runs, but the select
            // keys match no direction.
            if (roundState==0)
            moveCursor(keyCode);
        }

        /**
         * Raises the tile at (x, y) one stage and starts its flash, or bursts a stage-4 tile. An
         * empty cell becomes stage 1 when kissed directly; particles only reach it when the cell
         * is non-zero.
         */
        private void tileHit(int x,int y)
        {
            if (board[y][x]==4)
            {
                board[y][x]=0;
                tileTimers[y*6+x]=-1;
                spawnParticles(x,y);
                //During play gameState counts the bursts of one kiss
                gameState++;

                // Four bursts from one kiss give one extra chance and the banner, and the count
                // restarts; so 8 bursts give 2 chances.
                if (gameState==4)
                {
                    if (soundOn==SOUND_ON)
                    {
                        try
                        {
                            if(bonusPlayer!=null)
                            bonusPlayer.start();
                        }catch(Exception e){}
                    }

                    chances+=1;
                    comboTimer=10;
                    gameState=0;
                }
            }
            else
            {
                // Example: stage 1 becomes 2 and its timer 20, so the next frames show flash image
                // index 4.
                board[y][x]++;
                tileTimers[y*6+x]=20;
            }
        }

        /**
         * Resets the ticker rows and sets textLines to the opening text when level is 1, otherwise
         * to one of ten tips chosen at random.
         */
        public final void nextLevel()
        {
            ticker = new String[]{"","",""};
            if (level==1)
                textLines = new String[]{
                "Too shy to make",
                "a move? Run out",
                "of cool pick up",
                "lines? Sometimes",
                "the best way to",
                "break the ice",
                "with someone you",
                "like is to draw",
                "them into a",
                "kissing game.",
                "TryKiss Kiss",
                "Superkiss "
            };
            else
            {
                // abs then %10 picks one of the ten cases.
                switch(Math.abs(random.nextInt()) % 10)
                {
                    case 0:
                        textLines = new String[]{
                            "Cheek Kiss -",
                            "A friendly, 'I",
                            "really like you'",
                            "kiss. Often the",
                            "preferred",
                            "kissing method",
                            "of a first",
                            "date. With your",
                            "hands on your",
                            "partner's",
                            "shoulders,",
                            "gently brush",
                            "your lips",
                            "across her",
                            "cheek."
                        };
                        break;
                    case 1:
                        textLines = new String[]{
                                "Earlobe Kiss -",
                                "Gently sip and",
                                "suck the earlobe.",
                                "Avoid louder",
                                "sucking noises",
                                "as ears are",
                                "sensitized noise",
                                "detectors."
                            };
                        break;
                    case 2:
                        textLines = new String[]{
                            "Eskimo Kiss -",
                            "With your faces",
                            "less than a",
                            "breath apart,",
                            "gently rub your",
                            "noses together"
                        };
                        break;
                    case 3:
                        textLines = new String[]{
                            "Forehead Kiss -",
                            "The 'motherly'",
                            "kiss or 'just",
                            "friends' kiss.",
                            "The forehead",
                            "kiss can be a",
                            "comforting kiss",
                            "to anyone.",
                            "Simply brush",
                            "your lips",
                            "lightly across",
                            "the crown of",
                            "their head."
                        };
                        break;
                    case 4:
                        textLines = new String[]{
                            "French Kiss -",
                            "The kiss",
                            "involving the",
                            "tongue. Some",
                            "call this the",
                            "'Soul Kiss'",
                            "because the",
                            "life and soul",
                            "are thought to",
                            "pass through",
                            "the mouth's",
                            "breath in the",
                            "exchange across",
                            "tongues.",
                            "Surprisingly,",
                            "the French call",
                            "this 'The",
                            "English Kiss'."
                        };
                        break;
                    case 5:
                        textLines = new String[]{
                            "Hand Kiss -",
                            "Gently raise",
                            "her hand to",
                            "your lips.",
                            "Lightly brush",
                            "your lips across",
                            "the top of her",
                            "hand.",
                            "Historically",
                            "this kiss was",
                            "performed with",
                            "a bow, which",
                            "showed deference",
                            "to a lady."
                        };
                        break;
                    case 6:
                        textLines = new String[]{
                            "Letter Kiss -",
                            "Send your lover",
                            "a kiss in a",
                            "love letter by",
                            "writing the",
                            "letter x",
                            "several times",
                            "in a row at the",
                            "bottom of a",
                            "letter such",
                            "as XXXXX."
                        };
                        break;
                    case 7:
                        textLines = new String[]{
                            "Sip Kiss -",
                            "Take a small",
                            "sip of your",
                            "favorite",
                            "drink. Leaving",
                            "a little bit of",
                            "it on your lips,",
                            "kiss your",
                            "partner. It is a",
                            "unique way to",
                            "create a sensual",
                            "feeling and your",
                            "partner will",
                            "enjoy it. "
                        };
                        break;
                    case 8:
                        textLines = new String[]{
                            "Virtual Kiss -",
                            "For Internet",
                            "lovers. Send an",
                            "e-card or a kiss",
                            "via email with",
                            "this symbol: :-* "
                        };
                        break;
                    case 9:
                        textLines = new String[]{
                            "Mistletoe",
                            "Kiss -",
                            "Surprise your",
                            "lover by",
                            "capturing them",
                            "with a gentle",
                            "holiday kiss",
                            "under the",
                            "mistletoe. This",
                            "is also a good",
                            "method for shyer",
                            "individuals to",
                            "steal a kiss",
                            "from a potential",
                            "lover."
                        };
                        break;
                }
            }
        }

        /**
         * Fills up to four free slots with particles at the cell origin in the 28-unit grid, with
         * directions 0 to 3 in slot order. With fewer free slots, fewer particles spawn.
         */
        private void spawnParticles(int x,int y)
        {
            int count=0;
            // Only the first 32 slots are searched; setting i to 100 ends the loop once four
            // particles are placed.
            for(int i=0;i<4*8;i++)
            {
                if ( particles[i]==null )
                {
                    //Allocate, count sets the initial direction
                    particles[i]=new particle(1+x*(28),y*(28),count);
                    count++;
                }
                if( count==4 )
                    //Have allocated the 4, bail out of the for loop.
                    i=100;
            }
        }

        /**
         * Each direction wraps: moving right from column 5 goes to 0, and moving left from 0 goes
         * to 5.
         */
        private void moveCursor(int dir)
        {
            switch (dir)
            {
                case -4:
                case Canvas.KEY_NUM6:
                {
                    if ((cursorX>=5))
                        cursorX=0;
                    else
                        cursorX++;
                    break;
                }
                case -3:
                case Canvas.KEY_NUM4:
                {
                    if ((cursorX<=0))
                        cursorX=cursorX+5;
                    else
                        cursorX--;
                    break;
                }
                case -2:
                case Canvas.KEY_NUM8:
                {
                    if ((cursorY>=5))
                        cursorY=0;
                    else
                        cursorY++;
                    break;
                }
                case -1:
                case Canvas.KEY_NUM2:
                {
                    if ((cursorY<=0))
                        cursorY=cursorY+5;
                    else
                        cursorY--;
                    break;
                }
            }
        }
    }

    /**
     * Starts the repaint thread first, then loads every image and the intro player, reads the
     * saved scores and builds an opening board.
     */
    public KissKiss_N40_128_160() {
        Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);

        // The thread runs before startApp sets a display; its repaints draw nothing until a canvas
        // is current.
        thread = new Thread(this);
        thread.start();

        topNames = new String[5];
        topScores = new int[5];

        sumoImages = new Image[7];
        fireImages = new Image[4];
        digitImages = new Image[10];

        // A failed load leaves the image field null (see loadImage); later code draws these images
        // without checking.
        menuHighlight = loadImage("/text/menu1.png");
        menuPlain = loadImage("/text/menu2.png");
        helpHighlight = loadImage("/text/help1.png");
        helpPlain = loadImage("/text/help2.png");

        for (int i=0;i<4;i++)
            fireImages[i] = loadImage("/fire"+(i+1)+".png");
        for (int i=0;i<7;i++)
            sumoImages[i] = loadImage("/sumo"+(i+1)+".png");
        for (int i=0;i<10;i++)
            digitImages[i] = loadImage("/numbers/"+i+".png");

        arrowDown = loadImage("/arrowd.png");
        arrowUp = loadImage("/arrowu.png");
        xImage = loadImage("/numbers/x.png");
        focusPane = loadImage("/focuspane.png");
        textBox = loadImage("/textbox.png");
        burstImages = new Image[2];
        burstImages[0] = loadImage("/burst0.png");
        burstImages[1] = loadImage("/burst1.png");
        boxImage = loadImage("/box.png");
        comboBonus = loadImage("/combo_bonus.png");
        comboBonusAlt = loadImage("/combo_bonus2.png");
        loadingImage = loadImage("/loading.png");

        // If either exception occurs introPlayer stays null, and the later start and stop calls
        // are wrapped so they swallow the error.
        try {
            InputStream is = getClass().getResourceAsStream("/intro.mid");
            introPlayer = Manager.createPlayer(is, "audio/midi");
            introPlayer.prefetch();
            introPlayer.realize();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (MediaException me) {
            me.printStackTrace();
        }

        // Fills topNames and topScores from ScoreScreen before the menus can show them.
        loadTopScores();

        randomizeBoard();
    }

    /**
     * The display check limits setup to the first call, so resuming after pauseApp keeps the
     * current screen and state.
     */
    public void startApp() {
        if(display==null)
        {
            transitionOffset=0;
            gameState=GAMESTATE_STARTUP;
            activeCanvas=GAMESTATE_STARTUP;
            roundState = -1;
            display=Display.getDisplay(this);
            display.setCurrent(menuCanvas);
        }
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {

    }

    /**
     * Clearing thread ends the run loop at its next check, after at most one more sleep.
     */
    public final void quit() {
        thread = null;
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * The current chances are passed as the score.
     */
    private void showScoreScreen(boolean prompt)
    {
        ScoreScreen dialog = new ScoreScreen(prompt,gameCanvas.chances,this);
        display.setCurrent(dialog);
    }

    /**
     * Parses a string shaped name@score/name*score~name^score(name)score!name#score%a&b$c+, with a
     * distinct delimiter for each field. Example: "ANN@40/BEN*30~..." gives topNames[0] "ANN",
     * topScores[0] 40 and topNames[1] "BEN". Each field is found by the first occurrence of its
     * delimiter, so a name holding any delimiter character misreads the rest; parse errors are
     * printed and leave the fields filled so far.
     */
    private void loadTopScores()
    {
        ScoreScreen.loadScores();
        if(ScoreScreen.scoreData==null)return;
        if(ScoreScreen.scoreData.equals(""))return;
        try
        {
            topNames[0] = ScoreScreen.scoreData.substring( 0, ScoreScreen.scoreData.indexOf('@') );
            topScores[0] = Integer.parseInt ( ScoreScreen.scoreData.substring( ScoreScreen.scoreData.indexOf('@') + 1, ScoreScreen.scoreData.indexOf('/') ) );

            topNames[1] = ScoreScreen.scoreData.substring( ScoreScreen.scoreData.indexOf('/') + 1, ScoreScreen.scoreData.indexOf('*') );
            topScores[1] = Integer.parseInt ( ScoreScreen.scoreData.substring( ScoreScreen.scoreData.indexOf('*') + 1, ScoreScreen.scoreData.indexOf('~') ) );

            topNames[2] = ScoreScreen.scoreData.substring( ScoreScreen.scoreData.indexOf('~') + 1, ScoreScreen.scoreData.indexOf('^') );
            topScores[2] = Integer.parseInt ( ScoreScreen.scoreData.substring( ScoreScreen.scoreData.indexOf('^') + 1, ScoreScreen.scoreData.indexOf('(') ) );

            topNames[3] = ScoreScreen.scoreData.substring( ScoreScreen.scoreData.indexOf('(') + 1, ScoreScreen.scoreData.indexOf(')') );
            topScores[3] = Integer.parseInt ( ScoreScreen.scoreData.substring( ScoreScreen.scoreData.indexOf(')') + 1, ScoreScreen.scoreData.indexOf('!') ) );

            topNames[4] = ScoreScreen.scoreData.substring( ScoreScreen.scoreData.indexOf('!') + 1, ScoreScreen.scoreData.indexOf('#') );
            topScores[4] = Integer.parseInt ( ScoreScreen.scoreData.substring( ScoreScreen.scoreData.indexOf('#') + 1, ScoreScreen.scoreData.indexOf('%') ) );

            extraDataOne=ScoreScreen.scoreData.substring( ScoreScreen.scoreData.indexOf('%')+1, ScoreScreen.scoreData.indexOf('&') );
            extraDataTwo=ScoreScreen.scoreData.substring( ScoreScreen.scoreData.indexOf('&')+1, ScoreScreen.scoreData.indexOf('$') );
            extraDataThree=ScoreScreen.scoreData.substring( ScoreScreen.scoreData.indexOf('$')+1, ScoreScreen.scoreData.indexOf('+') );
        }catch(Exception e){System.out.println(e); System.out.println("xxxxxxxxxxxx");}
    }

    /**
     * Draws only a strip at the bottom of the screen, so whatever the last frame showed stays
     * visible above it.
     */
    public final void drawLoading(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0,188,kWidth,20);
        textRenderer.setFont(menuHighlight,1);
        textRenderer.drawString(g,"LOADING",kWidth / 2,198+2);
    }

    /**
     * Shows five rows at y 46+9*i starting at offset and skips indexes out of range. With at least
     * five lines it adds arrows: down only at the top, up only at the last offset, and both in
     * between.
     */
    final void drawTextLines(Graphics g,String strings[],int offset)
    {
        for(int i=0;i<5;i++)
        {
            if(i+offset>=0&&i+offset<strings.length)
            {
                textRenderer.setFont(helpPlain,2);
                textRenderer.drawString(g,strings[i+offset],64,46+9*i);
            }
        }

        if ( strings.length <5 )
            return;

        if ( offset==0 && strings.length>5)
            g.drawImage(arrowDown,62,98+7,Graphics.TOP|Graphics.LEFT);
        else if ( offset==strings.length-4)
            g.drawImage(arrowUp,62,98,Graphics.TOP|Graphics.LEFT);
        else
        {
            g.drawImage(arrowUp,62,98,Graphics.TOP|Graphics.LEFT);
            g.drawImage(arrowDown,62,98+7,Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * Draws a pill-shaped bar one pixel above y: filled end circles, a filled middle, then white
     * outer half-arcs and top and bottom lines. For x=14 and y=33 the circles span 4 to 14 and 118
     * to 128, and the lines run from 9 to 123.
     */
    static void drawTextPanel(Graphics g,int x,int y)
    {
        y--;
        final int arc=10;
        /////////////////////////////////////////////////////////
        //Description Panels Underlays (Color)
        g.setColor(0x990033);
        g.fillArc(x-arc,y+1,arc,arc,0,360);
        g.fillArc(x+5+89+(arc),y+1,arc,arc,0,360);
        g.fillRect(x+5-arc, y+1, 114, 10);
        /////////////////////////////////////////////////////////
        //Description Panels Boarders
        g.setColor(0xffffff);
        g.drawArc(x-arc,y+1,arc,arc,90,180);
        g.drawArc(x+5+89+(arc),y+1,arc,arc,-90,180);
        g.drawLine(x+5-arc, y, x + 5 + 94 + arc, y );
        g.drawLine(x+5-arc, y+11, x + 5 + 94 + arc, y + 11);
        /////////////////////////////////////////////////////////
    }

    /**
     * Drives every animation: each canvas advances its counters once per paint, so all frame
     * counts above mean steps of about 80 ms.
     */
    public void run()
    {
        while (thread!=null) {
            switch (activeCanvas)
            {
                case GAMESTATE_STARTUP:
                case GAMESTATE_LOADING:
                case GAMESTATE_MENU:
                    menuCanvas.repaint();
                    break;
                case GAMESTATE_GAME:
                    gameCanvas.repaint();
                    break;
            }
            try{Thread.sleep(80);}
            catch(Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Each cell takes a value from 13 buckets: 3/13 empty, 3/13 stage 1, 3/13 stage 2, 2/13 stage
     * 3 and 2/13 stage 4.
     */
    public final void randomizeBoard()
    {
        for(int y=0;y<6;y++)
        {
            for(int x=0;x<6;x++)
            {
                switch(Math.abs(random.nextInt()) % 13)
                {
                  case 0:
                  case 1:
                  case 2:
                    board[y][x] = 0;
                    break;
                  case 3:
                  case 4:
                  case 5:
                    board[y][x] = 1;
                    break;
                  case 6:
                  case 7:
                  case 8:
                    board[y][x] = 2;
                    break;
                  case 9:
                  case 10:
                    board[y][x] = 3;
                    break;
                  case 11:
                  case 12:
                    board[y][x] = 4;
                    break;
                }
            }
        }
    }

    /**
     * Returns null on any failure and prints the path.
     */
    static Image loadImage(String path)
    {
        try {
            return Image.createImage(path);
        } catch(Exception ex) {
            System.gc();
            System.out.println(path);
        }

        return null;
    }

    /**
     * The three full-screen backgrounds are lazy, and loading one drops the other two and
     * loadingImage; so at most one stays cached, and switching between screens reloads its image.
     */
    Image menuBackground;
    final void drawMenuBackground(Graphics g)
    {
        if(menuBackground == null) {
            gameBackground=null;
            introBackground=null;
            loadingImage=null;
            menuBackground = loadImage("/menubg.png");
        }
        if(menuBackground != null)
            g.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);
    }

    Image gameBackground;
    final void drawGameBackground(Graphics g)
    {
        if(gameBackground == null) {
            menuBackground=null;
            introBackground=null;
            loadingImage=null;
            gameBackground = loadImage("/bg.png");
        }
        if(gameBackground != null)
            g.drawImage(gameBackground,0,0,Graphics.TOP|Graphics.LEFT);
    }

    Image introBackground;
    final void drawIntroBackground(Graphics g)
    {
        if(introBackground == null) {
            menuBackground=null;
            gameBackground=null;
            loadingImage=null;
            introBackground = loadImage("/intro_bg.png");
        }
        if(introBackground != null)
            g.drawImage(introBackground,0,0,Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Loading the title drops the game-over image, which drawGameOver reloads on its next use.
     */
    final void drawMenuTitle(Graphics g)
    {
        if(menuTitle == null) {
            gameOverImage=null;
            menuTitle = loadImage("/menu_title.png");
        }
        if(menuTitle != null)
            g.drawImage(menuTitle, 64, 160,Graphics.BOTTOM|Graphics.HCENTER);
    }

    final void drawGameOver(Graphics g)
    {
        if(gameOverImage == null) {
            gameOverImage = loadImage("/gameover_LOSE.png");
        }
        if(gameOverImage != null)
            g.drawImage(gameOverImage, 64, 64,Graphics.HCENTER|Graphics.VCENTER);
    }

    /**
     * Loaded on first use and kept; drawMan skips drawing if it failed to load.
     */
    Image manImage;

    final void drawMan(Graphics g,int x,int y,int anchor)
    {
        if(manImage == null) {
            manImage = loadImage("/man.png");
        }
        if(manImage != null)
            g.drawImage(manImage, x, y,anchor);
    }

    /**
     * Right-anchored, so x is the man's right edge.
     */
    final void drawManAt(Graphics g,int x,int y)
    {
        drawMan(g,x,y,Graphics.RIGHT|Graphics.TOP);
    }
}
