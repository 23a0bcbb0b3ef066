/*
 * Reads the app's text and image resources into static tables, starts the MIDlet in
 * MicroEmulator's headless host, then drives its canvas by calling keyPressed directly and polling
 * the canvas's static fields by reflection until the expected state appears. Tests 01 to 10 share
 * one session: start screen, main menu, help and publisher pages, browsing a category, image and
 * text views, stepping between positions, backing out, pause and resume, and exit. Tests 11 to 13
 * call the paging and list helpers directly. Waiting goes through waitFor, which polls every 10 ms
 * and fails after about 10 seconds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet in MicroEmulator's headless host and drives it with the device's key codes. The
 * app's state is static and moved by one canvas thread, so the tests run in name order, each
 * going on from where the one before left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AJMReaderTest
{
  /**
   * Negative values are the emulated device's navigation and soft keys; the positive codes used
   * later (51, 53, 57) are the MIDP codes for the digit keys '3', '5' and '9'.
   */
  private static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -202, RIGHT_SOFT = -203;

  // txts.dat: the 22 strings before the categories, then the catalogue by type id
  private static String[] texts = new String[22];
  private static String[] categoryNames;
  private static int[][] categoryTypes;
  private static Map<Integer, String> titles = new HashMap<Integer, String>();
  private static Map<Integer, String> bodies = new HashMap<Integer, String>();
  private static Map<Integer, int[]> imageIds = new HashMap<Integer, int[]>();
  // imgs.dat: the PNG bytes by image id
  private static Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();

  @BeforeClass
  public static void startMIDlet() throws Exception
  {
    // Every count in txts.dat is one byte read with read(), so it ranges from 0 to 255; strings
    // use the readUTF length-prefixed format.
    DataInputStream in = new DataInputStream(AJMReaderTest.class.getResourceAsStream("/txts.dat"));
    for (int i = 0; i < texts.length; i++)
      texts[i] = in.readUTF();
    categoryNames = new String[in.read()];
    categoryTypes = new int[categoryNames.length][];
    for (int c = 0; c < categoryNames.length; c++)
    {
      categoryNames[c] = in.readUTF();
      // Each category is followed by its list of position type ids, and those ids key the three
      // maps below.
      categoryTypes[c] = readBytes(in);
    }
    // Each position record is a type id, a title, a body and a list of image ids; a repeated type
    // id would overwrite the earlier record.
    for (int p = in.read(); p > 0; p--)
    {
      int type = in.read();
      titles.put(type, in.readUTF());
      bodies.put(type, in.readUTF());
      imageIds.put(type, readBytes(in));
    }
    in = new DataInputStream(AJMReaderTest.class.getResourceAsStream("/imgs.dat"));
    // imgs.dat opens with a short count and then (id, length) short pairs, and the PNG data
    // follows in the same order, so the whole table must be read before the second loop takes the
    // bytes.
    int[][] toc = new int[in.readShort()][2];
    for (int[] entry : toc)
    {
      entry[0] = in.readShort();
      entry[1] = in.readShort();
    }
    for (int[] entry : toc)
    {
      byte[] png = new byte[entry[1]];
      in.readFully(png);
      images.put(entry[0], png);
    }

    // Set before the emulator starts, so AWT runs without opening a window.
    System.setProperty("java.awt.headless", "true");
    // The record store is kept in memory, and the system class loader loads the MIDlet, so its
    // static fields are the same ones this class reads.
    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AJMReader"});
    waitFor(() -> AJMReader.instance != null && canvasField("loadComplete").equals(Boolean.TRUE));
  }

  @Test
  public void test01Start() throws Exception
  {
    // The start screen is text 0, the main menu's four entries are texts 11 to 14, and the
    // category list is built before any key is pressed.
    assertEquals(texts[0], ImageBrowserCanvas.title);
    assertArrayEquals(new String[] {texts[11], texts[12], texts[13], texts[14]}, ImageBrowserCanvas.menuItems);
    assertArrayEquals(categoryNames, list("categoryList").items);
    waitForState(3);
    assertEquals(texts[1], ImageBrowserCanvas.pressAnyKeyLabel);
    // Key '5' moves the start screen (state 3) on to the main menu (state 4).
    press(53);
    waitForState(4);
  }

  @Test
  public void test02MainMenu() throws Exception
  {
    assertEquals(0, ImageBrowserCanvas.menuSelection);
    // Moving up from entry 0 wraps to entry 3, and moving down from 3 wraps back to 0.
    press(UP);
    assertEquals(3, ImageBrowserCanvas.menuSelection);
    press(DOWN);
    assertEquals(0, ImageBrowserCanvas.menuSelection);
    press(DOWN);
    assertEquals(1, ImageBrowserCanvas.menuSelection);
    press(FIRE);
    waitForState(5);
    assertSame(ImageBrowserCanvas.helpLines, ImageBrowserCanvas.currentLines);
    press(RIGHT_SOFT);
    waitForState(4);
    press(DOWN);
    // The left soft key also opens the selected entry, here entry 2, which shows the publisher
    // lines.
    press(LEFT_SOFT);
    waitForState(5);
    assertSame(ImageBrowserCanvas.publisherLines, ImageBrowserCanvas.currentLines);
    press(RIGHT_SOFT);
    waitForState(4);
  }

  @Test
  public void test03HelpAndPublisher() throws Exception
  {
    // Wrapped lines must be strictly narrower than the screen less the scroll bar.
    int width = ImageBrowserCanvas.screenWidth - ImageBrowserCanvas.scrollBarWidth;
    for (int entry = 1; entry <= 2; entry++)
    {
      select(entry);
      press(FIRE);
      waitForState(5);
      String[] lines = ImageBrowserCanvas.currentLines;
      assertEquals(texts[11 + entry], canvasField("statusText"));
      // Joining the lines gives the source text with only its '*' marks removed, so wrapping drops
      // no other character.
      assertEquals(texts[14 + entry].replace("*", ""), String.join("", lines));
      for (String line : lines)
        assertTrue(line, ImageBrowserCanvas.normalFont.stringWidth(line) < width);
      int lastPage = ImageBrowserCanvas.pageCount;
      // pageCount holds the index of the last page: with 10 rows per page, 25 lines give (25 - 1)
      // / 10 = 2, that is, pages 0 to 2.
      assertEquals((lines.length - 1) / ImageBrowserCanvas.rowsPerPage, lastPage);
      // the help text spans pages, the publisher text one
      assertEquals(entry == 1, lastPage > 0);
      // On the first page of a multi-page text only bit 8 of the arrow flags is set; on the last
      // page only bit 4 is set; neither is set for a single page.
      assertEquals(lastPage > 0 ? 8 : 0, cursorMarks());
      // One press more than needed, to check that the page stops at the last one instead of
      // wrapping.
      for (int i = 0; i <= lastPage; i++)
        press(DOWN);
      assertEquals(lastPage, ImageBrowserCanvas.currentPage);
      assertEquals(lastPage > 0 ? 4 : 0, cursorMarks());
      for (int i = 0; i <= lastPage; i++)
        press(UP);
      assertEquals(0, ImageBrowserCanvas.currentPage);
      press(RIGHT_SOFT);
      waitForState(4);
    }
  }

  @Test
  public void test04Browse() throws Exception
  {
    select(0);
    press(FIRE);
    // The first menu entry opens browsing (state 7) at the category list (sub-state 0), and firing
    // on a category opens its position list (sub-state 1).
    waitForState(7);
    assertEquals(0, canvasField("subState"));
    assertEquals(texts[3], canvasField("statusText"));
    assertArrayEquals(categoryNames, list("categoryList").items);
    press(FIRE);
    waitFor(() -> canvasField("subState").equals(1));
    assertEquals(categoryNames[0], canvasField("statusText"));
    assertArrayEquals(titlesOf(categoryTypes[0]), list("positionList").items);
  }

  @Test
  public void test05ImageView() throws Exception
  {
    int[] ids = imageIds.get(categoryTypes[0][0]);
    assertTrue(ids.length > 1);
    press(FIRE);
    // Firing on a position opens the image view (sub-state 2) at its first image; down and up step
    // through the images without wrapping at either end.
    waitForImage(ids[0]);
    for (int i = 1; i < ids.length; i++)
    {
      press(DOWN);
      waitForImage(ids[i]);
    }
    press(DOWN);
    assertEquals(ids.length - 1, ImageBrowserCanvas.imageIndex);
    for (int i = ids.length - 2; i >= 0; i--)
    {
      press(UP);
      waitForImage(ids[i]);
    }
    press(UP);
    assertEquals(0, ImageBrowserCanvas.imageIndex);
  }

  @Test
  public void test06TextView() throws Exception
  {
    // the first position of the category whose text spans pages
    int index = 0;
    // currentPosition is read while the image view is showing; each '9' press moves to the next
    // position and shows its first image.
    while (textPage().pageCount == 0)
    {
      press(57);
      waitForImage(imageIds.get(categoryTypes[0][++index])[0]);
    }
    int type = categoryTypes[0][index];
    // The left soft key switches from the image view to the position's text (sub-state 3).
    press(LEFT_SOFT);
    waitFor(() -> canvasField("subState").equals(3));
    TextPage page = textPage();
    assertEquals(titles.get(type), canvasField("statusText"));
    assertEquals(bodies.get(type).replace("*", ""), String.join("", page.lines));
    assertEquals((page.lines.length - 1) / ImageBrowserCanvas.rowsPerPage, page.pageCount);
    press(DOWN);
    assertEquals(1, ImageBrowserCanvas.currentPage);
    press(RIGHT_SOFT);
    // Going back from the text view shows the same position's first image again.
    waitForImage(imageIds.get(type)[0]);
  }

  @Test
  public void test07NextAndPreviousPosition() throws Exception
  {
    ListMenu positions = list("positionList");
    int index = positions.selectedIndex;
    press(57);
    waitForImage(imageIds.get(categoryTypes[0][index + 1])[0]);
    assertEquals(index + 1, positions.selectedIndex);
    assertEquals(titles.get(categoryTypes[0][index + 1]), canvasField("statusText"));
    press(LEFT_SOFT);
    waitFor(() -> canvasField("subState").equals(3));
    // Key '3' selects the previous position while the view stays on text, and the selection and
    // status change at once, with no wait needed.
    press(51);
    assertEquals(index, positions.selectedIndex);
    assertEquals(3, canvasField("subState"));
    assertEquals(titles.get(categoryTypes[0][index]), textPage().title);
    assertEquals(titles.get(categoryTypes[0][index]), canvasField("statusText"));
  }

  @Test
  public void test08Back() throws Exception
  {
    // Each right soft press steps back one level: text, image, position list, category list, then
    // the main menu.
    press(RIGHT_SOFT);
    waitFor(() -> canvasField("subState").equals(2));
    press(RIGHT_SOFT);
    assertEquals(1, canvasField("subState"));
    press(RIGHT_SOFT);
    assertEquals(0, canvasField("subState"));
    press(RIGHT_SOFT);
    waitForState(4);
    // The menu selection is still entry 0, so firing reopens browsing at the category list.
    assertEquals(0, ImageBrowserCanvas.menuSelection);
    press(FIRE);
    waitForState(7);
    assertEquals(0, canvasField("subState"));
    assertEquals(texts[3], canvasField("statusText"));
  }

  @Test
  public void test09PauseAndResume() throws Exception
  {
    // Pausing and resuming must keep the same canvas thread running instead of starting another
    // one.
    Object thread = field(AJMReader.class, AJMReader.instance, "thread");
    AJMReader.instance.pauseApp();
    AJMReader.instance.startApp();
    assertSame(thread, field(AJMReader.class, AJMReader.instance, "thread"));
    assertTrue(((Thread) thread).isAlive());
  }

  @Test
  public void test10Exit() throws Exception
  {
    press(RIGHT_SOFT);
    waitForState(4);
    // Up from entry 0 wraps to entry 3, and firing there exits; the thread is then expected to end
    // within 10 seconds.
    press(UP);
    press(FIRE);
    Thread thread = (Thread) field(AJMReader.class, AJMReader.instance, "thread");
    thread.join(10000);
    assertTrue(!thread.isAlive());
    assertNotSame(AJMReader.instance, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void test11WrapText()
  {
    String text = "one two three four five six seven eight*nine ten";
    // The limit is the width of "one two three ", so no line can hold all three words with their
    // trailing space.
    int width = ImageBrowserCanvas.normalFont.stringWidth("one two three ");
    String[] lines = TextPage.wrapText(text, width, ImageBrowserCanvas.normalFont);
    assertEquals(text.replace("*", ""), String.join("", lines));
    for (String line : lines)
      assertTrue(line, ImageBrowserCanvas.normalFont.stringWidth(line) < width);
    // the '*' ends its line even when more would fit
    assertEquals("nine ten", lines[lines.length - 1]);
    assertTrue(lines[lines.length - 2].endsWith("eight"));
  }

  @Test
  public void test12CountPages()
  {
    int rows = ImageBrowserCanvas.rowsPerPage;
    // countPages returns the last page index, so 1 line and exactly rowsPerPage lines both give 0.
    assertEquals(0, TextPage.countPages(1));
    assertEquals(0, TextPage.countPages(rows));
    assertEquals(1, TextPage.countPages(rows + 1));
  }

  @Test
  public void test13MoveSelectionClamps()
  {
    ListMenu list = new ListMenu(new String[] {"a", "b", "c"}, ImageBrowserCanvas.normalFont);
    // Unlike the main menu, a ListMenu clamps at both ends instead of wrapping.
    list.moveSelection(-1);
    assertEquals(0, list.selectedIndex);
    list.moveSelection(5);
    assertEquals(2, list.selectedIndex);
  }

  private static int[] readBytes(DataInputStream in) throws IOException
  {
    // A one-byte length followed by that many unsigned byte values.
    int[] values = new int[in.read()];
    for (int i = 0; i < values.length; i++)
      values[i] = in.read();
    return values;
  }

  private static String[] titlesOf(int[] types)
  {
    String[] names = new String[types.length];
    for (int i = 0; i < types.length; i++)
      names[i] = titles.get(types[i]);
    return names;
  }

  private static void select(int entry)
  {
    // With four entries wrapping, at most four down presses reach any entry from any start.
    for (int i = 0; i < 4 && ImageBrowserCanvas.menuSelection != entry; i++)
      press(DOWN);
  }

  private static void press(int keyCode)
  {
    AJMReader.instance.canvas.keyPressed(keyCode);
  }

  private static Object field(Class<?> type, Object owner, String name)
  {
    try
    {
      Field f = type.getDeclaredField(name);
      // Static fields are read with a null owner; reflective failures are rethrown unchecked so
      // the BooleanSupplier lambdas given to waitFor can call this.
      f.setAccessible(true);
      return f.get(owner);
    }
    catch (ReflectiveOperationException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  private static Object canvasField(String name)
  {
    return field(ImageBrowserCanvas.class, null, name);
  }

  private static ListMenu list(String name)
  {
    return (ListMenu) canvasField(name);
  }

  private static TextPage textPage()
  {
    return (TextPage) canvasField("currentPosition");
  }

  private static int cursorMarks()
  {
    // Masking with 12 keeps only bits 4 and 8, the ones test03 checks.
    return (Integer) canvasField("arrowFlags") & 12;
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // The condition is tested before each 10 ms sleep, so one already met returns without
    // sleeping.
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
    {
      if (System.currentTimeMillis() > end)
        fail("timed out");
    }
  }

  private static void waitForState(int state) throws InterruptedException
  {
    // The int argument is boxed, so equals compares it by value with the Integer field.
    waitFor(() -> canvasField("state").equals(state));
  }

  /** Waits for the image view to show image id, and checks its size and the screen's centre. */
  private static void waitForImage(int id) throws InterruptedException
  {
    waitFor(() -> canvasField("subState").equals(2) && canvasField("loadedImageId").equals(id));
    // The expected size comes from decoding the resource's own PNG bytes.
    Image expected = Image.createImage(images.get(id), 0, images.get(id).length);
    Image shown = (Image) canvasField("posImage");
    assertEquals(expected.getWidth(), shown.getWidth());
    assertEquals(expected.getHeight(), shown.getHeight());
    int w = ImageBrowserCanvas.screenWidth, h = ImageBrowserCanvas.screenHeight;
    Image screen = Image.createImage(w, h);
    Graphics g = screen.getGraphics();
    // The dirty flags are set and the frame painted while holding the canvas's monitor, so both
    // happen as one step for any other code that locks the canvas.
    synchronized (AJMReader.instance.canvas)
    {
      ImageBrowserCanvas.overlayDirty = true;
      ImageBrowserCanvas.listDirty = true;
      AJMReader.instance.canvas.paint(g);
    }
    int[] centre = new int[1], colour = new int[1];
    // Compares the screen's centre pixel with the image's top-left pixel, alpha ignored; on a 240
    // by 320 screen the centre is (120, 160).
    screen.getRGB(centre, 0, 1, w >> 1, h >> 1, 1, 1);
    expected.getRGB(colour, 0, 1, 0, 0, 1, 1);
    assertEquals(colour[0] & 0xFFFFFF, centre[0] & 0xFFFFFF);
  }
}
