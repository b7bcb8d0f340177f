import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Writes text in a bitmap font. A font is a strip image holding the printable
 * characters ' ' to '~' side by side, each in a cell of the font's width and
 * the strip's height. Font 1 is the menu font, font 2 the smaller help font.
 */
public class TextRenderer
{
    private final static char FIRST_CHAR=' ';
    private final static char LAST_CHAR='~';

    //Cell width of each font, by its number
    private final static int CHAR_WIDTHS[] = { 0, 7, 5 };

    Image fontImage;
    int charWidth;

    public void setFont(Image image,int font)
    {
        fontImage=image;
        charWidth=CHAR_WIDTHS[font];
    }

    //x is the centre of the text, y its top
    public void drawString(Graphics g,String text,int x,int y)
    {
        if(text==null)
            return;
        int left=x-text.length()*charWidth/2;
        for(int i=0;i<text.length();i++)
        {
            char c=text.charAt(i);
            //A space draws nothing
            if(c>FIRST_CHAR && c<=LAST_CHAR)
            {
                g.drawRegion(fontImage,(c-FIRST_CHAR)*charWidth,0,charWidth,fontImage.getHeight(),
                        Sprite.TRANS_NONE,left+i*charWidth,y,Graphics.TOP|Graphics.LEFT);
            }
        }
    }
}
