/*
 * Draws a vertically scrolling, selectable list of strings in a fixed window of rows, with an
 * arrow on the selected row and a scroll bar. It reads layout sizes, fonts, images and the
 * listDirty flag from static fields of ImageBrowserCanvas. If the selected item is too wide, it
 * scrolls the text sideways one pixel per paint. moveSelection changes the selection and resets
 * that scroll, and the next paint call moves the window to show it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListMenu
{
  public String[] items;
  public int selectedIndex = 0;
  public int itemCount = 0;
  public static Font font = null;
  private int topIndex = 0;
  private static int topOffset = 0;
  public int scrollOffset = 0;

  public ListMenu(String[] items, Font font)
  {
    ListMenu.font = font;
    setItems(items);
    // Half the height left over after rowsPerPage rows, which centres the rows vertically. It is
    // static, so the last menu built sets it for all menus.
    topOffset = (ImageBrowserCanvas.listAreaHeight - ImageBrowserCanvas.rowsPerPage * font.getHeight() >> 1);
    System.out.println(ImageBrowserCanvas.screenHeight);
  }

  public final void setItems(String[] items)
  {
    this.items = items;
    itemCount = items.length;
    selectedIndex = 0;
  }

  public final void paint(Graphics g)
  {
    g.setFont(font);

    int itemHeight = font.getHeight();
    int cX = ImageBrowserCanvas.screenWidth >> 5;
    String item;
    int textOffset = 0;
    int itemsOnList;

    // Keeps the selection inside the window. With rowsPerPage 5 and topIndex 0, selecting index 5
    // gives 5 >= 4, so topIndex becomes 5 - 5 + 1 = 1.
    if (selectedIndex < topIndex)
      topIndex = selectedIndex;
    else if (selectedIndex >= topIndex + ImageBrowserCanvas.rowsPerPage - 1)
    {
      topIndex = selectedIndex - ImageBrowserCanvas.rowsPerPage + 1;
    }

    int cY;

    itemsOnList = ImageBrowserCanvas.rowsPerPage;
    if (itemCount < itemsOnList)
      itemsOnList = itemCount;

    cY = topOffset + ImageBrowserCanvas.lineHeight + 2;

    for (int row = 0; row < itemsOnList; row++)
    {
      item = items[row + topIndex];
      g.setColor(0xebb82f);

      if (row + topIndex == selectedIndex)
      {
        g.setColor(255, 255, 255);
        // When listDirty is false, nothing is drawn, but the scroll offset below still advances.
        if (ImageBrowserCanvas.listDirty)
        {
          g.setClip(cX, cY, 5, itemHeight);
          // The 5-pixel clip shows only part of the arrow image.
          g.drawImage(ImageBrowserCanvas.arrowImage, cX - 5, cY + (itemHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
          g.setClip(0, 0, ImageBrowserCanvas.screenWidth, ImageBrowserCanvas.screenHeight);
        }
      }
      textOffset = 0;
      /* If the text is out, scroll it :-P*/
      if (ImageBrowserCanvas.normalFont.stringWidth(item) > ImageBrowserCanvas.screenWidth - (cX + 13 + ImageBrowserCanvas.scrollBarWidth))
      {
        // Only the selected row scrolls, one pixel per call, and it stops when the end of the text
        // reaches the right edge.
        if (row + topIndex == selectedIndex && this.scrollOffset < ImageBrowserCanvas.normalFont.stringWidth(item) - (ImageBrowserCanvas.screenWidth - (cX + 13 + ImageBrowserCanvas.scrollBarWidth)))
          this.scrollOffset ++;
        g.setClip(cX + 9, cY, ImageBrowserCanvas.screenWidth - (cX + 11 + ImageBrowserCanvas.scrollBarWidth), itemHeight + 5);
        if (row + topIndex == selectedIndex)
        {
          textOffset = this.scrollOffset;
          // The clip limits this fill to the text row, so it clears the previous scroll frame
          // before the shifted text is redrawn. Setting listDirty makes sure that text is drawn.
          g.setColor(ImageBrowserCanvas.colorBackground);
          g.fillRect(0, 0, ImageBrowserCanvas.screenWidth, ImageBrowserCanvas.screenHeight);
          g.drawImage(ImageBrowserCanvas.backgroundImage, ImageBrowserCanvas.screenWidth >> 1, ImageBrowserCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
          g.setColor(0xffffff);
          ImageBrowserCanvas.listDirty = true;
        }
      }
      if (ImageBrowserCanvas.listDirty)
      {
        g.drawString(item, cX + 9 - textOffset, cY + 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, ImageBrowserCanvas.screenWidth, ImageBrowserCanvas.screenHeight);
      }
      cY += itemHeight;
    }
    /*Draw the scrollbar*/
    if (ImageBrowserCanvas.listDirty)
    {
      ImageBrowserCanvas.drawScrollBar(g, selectedIndex, itemCount);
    }
  }

  /*Move the selection by the given amount, taking care of outofbounds*/
  public final void moveSelection(int move)
  {
    // The selection is clamped to the list ends. With 3 items, index 2 plus 5 gives 7, which is
    // clamped to 2. Any move resets the sideways scroll.
    selectedIndex += move;
    scrollOffset = 0;
    if (selectedIndex < 0)
    {
      selectedIndex = 0;
      return;
    }
    else if (selectedIndex >= itemCount)
    {
      selectedIndex = this.items.length - 1;
      return;
    }
  }
}
