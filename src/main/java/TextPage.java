/*
 * Holds one page of content with its title, type and image ids. The constructor word-wraps the
 * text to the screen width minus the scroll bar and stores how many rows-per-page pages that
 * takes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextPage
{
  public byte type = 0;
  public String title = null;
  public String[] lines = null;
  public byte[] imageIds = null;

  public int pageCount = 0;

  public TextPage(byte type, String title, String text, byte[] imageIds)
  {
    this.type = type;
    this.title = title;
    lines = wrapText(text, ImageBrowserCanvas.screenWidth - ImageBrowserCanvas.scrollBarWidth, ImageBrowserCanvas.normalFont);
    pageCount = countPages(lines.length);
    this.imageIds = imageIds;
  }

  public static int countPages(int numLines)
  {
    // Returns the index of the last page, counting from zero. With rowsPerPage 5 and 12 lines this
    // gives 11 / 5 = 2, so the pages are 0 to 2.
    return (numLines - 1) / ImageBrowserCanvas.rowsPerPage;
  }

  /* Splits the text into lines no wider than width; '*' forces a line break */
  public static String[] wrapText(String text, int width, Font font)
  {
    Vector vector = new Vector();
    StringBuffer line = new StringBuffer();
    String piece;
    int lastIndex = 0;
    int length = text.length();
    char ch;

    for (int i = 0; i < length; i++)
    {
      ch = text.charAt(i);
      // A piece ends at each space, at each '*' and at the last character, so a space stays at the
      // end of its piece.
      if (ch == ' ' || i == length - 1 || ch == '*')
      {
        piece = text.substring(lastIndex, i + 1);
        /*Make the line*/
        if (font.stringWidth(line.toString()) + font.stringWidth(piece) >= width)
        {
          vector.addElement(line.toString());
          line.setLength(0);
        }
        if (ch == '*')
        {
          // For '*', only the text before the star is added and the line ends, so the star itself
          // is never shown.
          line.append(text.substring(lastIndex, i));
          vector.addElement(line.toString());
          line.setLength(0);
          piece = null;
        }
        if (piece != null)
          line.append(piece);
        lastIndex = i + 1;
      }
    }
    /*Add the last line*/
    if (line.length() > 0)
    {
      vector.addElement(line.toString());
    }

    /*Extract all elements*/
    String[] lineArray = new String[vector.size()];
    for (int i = 0, size = vector.size(); i < size; i++)
    {
      lineArray[i] = (String) vector.elementAt(i);
    }
    /*Save us from wordly possessions*/
    System.gc();

    return lineArray;
  }
}
