/*
 * Shows the Global Scorecard in a form: start shows a loading line and runs run on a new thread,
 * which calls exchange with no body, turns each "score name" line of the answer into a ranked
 * entry and replaces the form's contents. exchange takes an optional body to POST first, and the
 * Back command returns to the main menu canvas.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The Global Scorecard, fetched over HTTP from the address in the JAD
 * attribute Global-Scorecard-URL. The server speaks plain text: a POST of
 * "score name" adds a score, and it answers with every score, one
 * "score name" a line, highest first.
 */
public class TitleScreen extends Form implements CommandListener, Runnable
{
    final static String URL_PROPERTY="Global-Scorecard-URL";

    KissKiss_N40_128_160 midlet;

    public TitleScreen(KissKiss_N40_128_160 midlet)
    {
        super("Global Scorecard");
        this.midlet=midlet;
        addCommand(new Command("Back",Command.BACK,1));
        setCommandListener(this);
    }

    public void start()
    {
        // Clears whatever an earlier visit left, so only the loading line shows until the thread
        // finishes.
        deleteAll();
        append("Loading...");
        new Thread(this).start();
    }

    public void run()
    {
        String answer;
        try
        {
            // A null body skips the POST, so the connection makes HttpConnection's default GET
            // request.
            answer=exchange(midlet,null);
        }catch (Exception e){
            // Any failure, such as a non-200 answer or an I/O error, replaces the loading line
            // with this message.
            deleteAll();
            append("The Global Scorecard could not be reached.");
            return;
        }
        StringBuffer list=new StringBuffer();
        int start=0;
        int rank=1;
        while(start<answer.length())
        {
            int end=answer.indexOf('\n',start);
            // The last line may lack a trailing newline, so it runs to the end of the answer.
            if(end<0)
                end=answer.length();
            String line=answer.substring(start,end);
            int space=line.indexOf(' ');
            // Lines with no space, or starting with one, are skipped; "120 Ann" as the first good
            // line becomes "1. Ann  120".
            if(space>0)
            {
                list.append(rank+". "+line.substring(space+1)+"  "+line.substring(0,space)+"\n");
                rank++;
            }
            start=end+1;
        }
        deleteAll();
        // rank still being 1 means no line was parsed.
        append(rank==1 ? "No scores yet." : list.toString());
    }

    public void commandAction(Command c,Displayable d)
    {
        KissKiss_N40_128_160.gameState=KissKiss_N40_128_160.GAMESTATE_MAINMENU;
        midlet.display.setCurrent(midlet.menuCanvas);
    }

    //Posts body to the Global Scorecard when it is not null; returns the server's answer
    static String exchange(KissKiss_N40_128_160 midlet,String body) throws IOException
    {
        HttpConnection connection=(HttpConnection)Connector.open(midlet.getAppProperty(URL_PROPERTY));
        try
        {
            if(body!=null)
            {
                connection.setRequestMethod(HttpConnection.POST);
                OutputStream os=connection.openOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // A status other than 200 is thrown, so run shows its failure message.
            if(connection.getResponseCode()!=HttpConnection.HTTP_OK)
                throw new IOException("Global Scorecard answered "+connection.getResponseCode());
            InputStream is=connection.openInputStream();
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            int b;
            // Reads to end of stream, since the answer's length is not checked first.
            while((b=is.read())!=-1)
                bytes.write(b);
            is.close();
            return new String(bytes.toByteArray(),"UTF-8");
        }
        finally
        {
            // Runs on success and on every exception, so the connection is always closed.
            connection.close();
        }
    }
}
