import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Save Score & Quit: asks the player's name, puts the score into the top five
 * kept in the record store, sends it to the Global Scorecard when asked to,
 * then quits the game.
 */
public class ScoreScreen extends Form implements CommandListener, Runnable
{
    /**
     * Also the store the tests delete so they start with no saved scores.
     */
    final static String RECORD_STORE="KissKiss";
    //The marks after each name and score of the top five, as loadTopScores() reads them
    final static String SCORE_MARKS="@/*~^()!#%";
    final static String EXTRA_MARKS="&$+";

    //The saved record, null while nothing is saved
    static String scoreData;

    boolean prompt;
    int score;
    KissKiss_N40_128_160 midlet;
    TextField nameField=new TextField("Your name","",12,TextField.ANY);

    public ScoreScreen(boolean prompt,int score,KissKiss_N40_128_160 midlet)
    {
        super("Save Score");
        this.prompt=prompt;
        this.score=score;
        this.midlet=midlet;
        append("Score: "+score);
        append(nameField);
        addCommand(new Command("Save",Command.OK,1));
        setCommandListener(this);
    }

    /**
     * Record 1 holds the whole save. scoreData stays null when the store is empty or can't be
     * read.
     */
    static void loadScores()
    {
        scoreData=null;
        try
        {
            RecordStore store=RecordStore.openRecordStore(RECORD_STORE,true);
            if(store.getNumRecords()>0)
                scoreData=new String(store.getRecord(1),"UTF-8");
            store.closeRecordStore();
        }catch (Exception e){System.out.println(e);}
    }

    public void commandAction(Command c,Displayable d)
    {
        //Saving and sending wait on the record store and the network; Save works once
        setCommandListener(null);
        // A thread of its own keeps the record store and network calls off the thread that
        // delivers commands.
        new Thread(this).start();
    }

    public void run()
    {
        //A mark of the record format can't stand in a name
        StringBuffer name=new StringBuffer();
        String typed=nameField.getString();
        for(int i=0;i<typed.length();i++)
        {
            // A name typed wholly of marks is saved as an empty name.
            if(SCORE_MARKS.indexOf(typed.charAt(i))<0 && EXTRA_MARKS.indexOf(typed.charAt(i))<0)
                name.append(typed.charAt(i));
        }

        // These are the MIDlet's own arrays, so the game sees the new top five without reloading
        // it.
        String topNames[]=midlet.topNames;
        int topScores[]=midlet.topScores;
        for(int i=0;i<5;i++)
        {
            // With >= a new score goes ahead of an equal older one. For example, 8 into
            // {11,9,8,7,5} lands at index 2 and the 5 drops off. A score below all five changes
            // nothing.
            if(score>=topScores[i])
            {
                // Moving from the end copies each entry before it is overwritten.
                for(int j=4;j>i;j--)
                {
                    topNames[j]=topNames[j-1];
                    topScores[j]=topScores[j-1];
                }
                topNames[i]=name.toString();
                topScores[i]=score;
                break;
            }
        }

        StringBuffer data=new StringBuffer();
        for(int i=0;i<5;i++)
        {
            // Each entry is the name, mark 2i, the score, then mark 2i+1, so the second entry is
            // saved as "P9*9~".
            data.append(textOf(topNames[i])).append(SCORE_MARKS.charAt(2*i));
            data.append(topScores[i]).append(SCORE_MARKS.charAt(2*i+1));
        }
        // A null extra field is saved empty, so the three closing marks "&$+" are always written.
        data.append(textOf(midlet.extraDataOne)).append(EXTRA_MARKS.charAt(0));
        data.append(textOf(midlet.extraDataTwo)).append(EXTRA_MARKS.charAt(1));
        data.append(textOf(midlet.extraDataThree)).append(EXTRA_MARKS.charAt(2));

        String saved=data.toString();
        try
        {
            byte record[]=saved.getBytes("UTF-8");
            RecordStore store=RecordStore.openRecordStore(RECORD_STORE,true);
            // In a fresh store the added record gets ID 1, which loadScores() reads back.
            if(store.getNumRecords()>0)
                store.setRecord(1,record,0,record.length);
            else
                store.addRecord(record,0,record.length);
            store.closeRecordStore();
            // Set only after the write succeeded, so it never holds a record that wasn't stored.
            scoreData=saved;
        }catch (Exception e){System.out.println(e);}

        if(prompt)
        {
            try
            {
                // Sent as "score name", for example "12 High Kisser". A failure here still lets
                // the game quit.
                TitleScreen.exchange(midlet,score+" "+name);
            }catch (Exception e){System.out.println(e);}
        }
        midlet.quit();
    }

    private static String textOf(String s)
    {
        return s==null ? "" : s;
    }
}
