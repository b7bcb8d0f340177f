import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet as MicroEmulator's headless runner does, and works it with the phone's keys. */
class Phone
{
    static
    {
        //Record stores are kept in files under user.home: a test JVM starts with none
        try
        {
            // Set in a static block, before any Headless start reads it.
            System.setProperty("user.home", Files.createTempDirectory("kisskiss").toString());
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    final KissKiss_N40_128_160 game;

    Phone(String scorecardUrl) throws IOException
    {
        List<String> args = new ArrayList<>();
        // File record stores outlive each Phone, so a later Phone in the same JVM sees scores an
        // earlier one saved.
        args.add("--rms");
        args.add("file");
        // The game's classes then come from the test's class loader, so the cast below and the
        // field reads work.
        args.add("--usesystemclassloader");
        if (scorecardUrl != null)
        {
            File jad = File.createTempFile("kisskiss", ".jad");
            try (FileWriter out = new FileWriter(jad))
            {
                // Written only to hand TitleScreen.URL_PROPERTY to the MIDlet. Without a URL no
                // JAD is passed.
                out.write("MIDlet-1: Kiss Kiss, , KissKiss_N40_128_160\n" + TitleScreen.URL_PROPERTY + ": " + scorecardUrl + "\n");
            }
            args.add("--propertiesjad");
            args.add(jad.getPath());
        }
        args.add("KissKiss_N40_128_160");
        Headless.main(args.toArray(new String[0]));
        game = (KissKiss_N40_128_160) MIDletBridge.getCurrentMIDlet();
    }

    Phone() throws IOException
    {
        this(null);
    }

    DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    Displayable current()
    {
        return game.display.getCurrent();
    }

    /** Gives the current screen's command, as its soft key does, presses times. */
    void command(int index, int presses) throws Exception
    {
        Displayable screen = current();
        // Displayable has no public getter for its commands, hence the reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command command = (Command) ((Vector<?>) commands.invoke(screen)).get(index);
        for (int i = 0; i < presses; i++)
            display().commandAction(command, screen);
        handled();
    }

    boolean destroyed()
    {
        return MIDletBridge.getMIDletContext(game) == null;
    }

    /** Presses the keys, and returns once the phone has handled them. */
    void press(int... keys) throws InterruptedException
    {
        for (int key : keys)
            display().keyPressed(key);
        handled();
    }

    private void handled() throws InterruptedException
    {
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch drops once the keys are
        // handled.
        game.display.callSerially(handled::countDown);
        //A MIDlet that quits handles nothing more
        waitUntil("the phone to handle its input", () -> handled.getCount() == 0 || destroyed());
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 20 ms and fails the test after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("waited in vain for " + what);
            Thread.sleep(20);
        }
    }

    /** Waits out the loading bar and leaves the intro for the main menu. */
    void toMainMenu() throws InterruptedException
    {
        waitUntil("the intro", () -> KissKiss_N40_128_160.gameState == KissKiss_N40_128_160.GAMESTATE_INTRO);
        press('5');
    }

    /** Moves the highlight from the first menu item to item index, and chooses it. */
    void choose(int index) throws InterruptedException
    {
        for (int i = 0; i < index; i++)
            press('8');
        press('5');
    }

    void quit()
    {
        // Skipped when the MIDlet is already destroyed, as a test may have quit it itself.
        if (!destroyed())
            game.quit();
    }
}
