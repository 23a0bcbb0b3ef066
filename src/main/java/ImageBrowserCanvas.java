/*
 * Runs a full-screen MIDP canvas that loads a catalogue of texts and images from bundled resource
 * files and lets the user browse it by category, position, image and text page. run is the loop:
 * each pass calls update to advance a state machine, then repaints and waits out the rest of a 45
 * ms frame. keyPressed changes the same static state, and update, keyPressed and paint all
 * synchronize on the canvas, so they never interleave. Loading runs one slice per frame: /txts.dat
 * supplies labels, colours, help texts, categories and one TextPage per position, then the image
 * table of contents comes from /imgs.dat. Single images are read later on demand from that file by
 * offset. Drawing is incremental: overlayDirty and listDirty mark which regions paint must redraw,
 * and the drawing code clears them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBrowserCanvas extends Canvas implements Runnable 
{

    /**
     * Defaults until state 0 of update reads the real canvas size; load step 0 wraps text to this
     * width, so measuring has to come first.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    private AJMReader reader;
    /**
     * Cleared only by the Exit menu item; the loop in run then ends and destroyApp is called on
     * the reader.
     */
    private static boolean running = true;
    private static Thread thread = null;
    /**
     * For each category, the type bytes of its positions in list order; findPosition looks them up
     * by type, so they are not array indexes.
     */
    private static byte[][] categoryPositions = null;
    /**
     * Set from the category count while loading; with a single category the category list is
     * skipped and minSubState becomes 1.
     */
    private static boolean multiCategory = true;
    private static int currentCategory = 0;
    /**
     * Every position in file order, filled one per load step.
     */
    private static TextPage[] positions = null;
    private static TextPage currentPosition = null;
    // each entry: image id in the low 16 bits, byte size in the high 16 bits
    private static int[] imageToc = null;
    /**
     * Byte offset in /imgs.dat where image data begins, after the 2-byte count and the 4-byte TOC
     * entries.
     */
    private static int imageDataOffset = 0;
    /**
     * Id of the image held in posImage, so opening the same id again skips the file read; -1 means
     * none loaded yet.
     */
    private static int loadedImageId = -1;
    /**
     * Index into currentPosition.imageIds of the image shown; UP and DOWN step it in image view,
     * and it is reset to 0 when another position is opened.
     */
    public static byte imageIndex = 0;
    private static Image posImage;
    public static Image backgroundImage = null;
    public static Image arrowImage = null;
    private static ListMenu categoryList = null;
    private static ListMenu positionList = null;
    /**
     * Whichever of the two lists receives UP and DOWN and is painted in subStates 0 and 1.
     */
    private static ListMenu activeList = null;
    /**
     * Height of the middle area between the top and bottom bars, less 4; set in state 0.
     */
    public static int listAreaHeight = 0;
    public static int scrollBarWidth = 0;
    /**
     * How many normalFont rows fit in listAreaHeight, that is one page for drawList.
     */
    public static int rowsPerPage = 0;
    /**
     * Page index shared by the help, publisher and position text views; reset to 0 whenever one of
     * them is opened.
     */
    public static int currentPage = 0;
    /**
     * Screen state: 0 measure, 1 load, 3 press-any-key splash, 4 main menu, 5 help or publisher
     * text, 7 browsing; 6 and 2 are one-pass transitions that swap the background image into and
     * out of browsing.
     */
    private static int state = 0;
    /**
     * Browsing level in state 7: 0 category list, 1 position list, 2 image, 3 position text, and
     * -1 for the single frame painted just before an image is loaded.
     */
    private static int subState = 0;
    public static String title = "";
    public static String categoriesLabel = "Categories";
    public static String positionsLabel = "Positions";
    public static String pressAnyKeyLabel = "Press Any Key";
    /**
     * Main menu row; UP and DOWN wrap it at both ends.
     */
    public static int menuSelection = 0;
    /**
     * Set by a menu key and consumed by update on its next pass; while it is set, keyPressed
     * ignores further menu keys.
     */
    public static boolean fireKeyPending = false;
    public static String[] menuItems = {"Browse Data", "Help", "Publisher", "Exit"};
    public static String[] helpLines = null;
    public static String[] publisherLines = null;
    public static int pageCount = 0;
    public static String[] currentLines;
    /**
     * Load progress and numerator of the progress bar; loadTotal is its end value and is
     * recomputed once the position count is known.
     */
    private static int loadStep = 0;
    private static int loadTotal = 70;
    public static boolean loadComplete = false;
    private static DataInputStream dataStream = null;
    /**
     * Lowest subState reachable while browsing; back pressed at this level leaves browsing for the
     * main menu.
     */
    private static byte minSubState = 0;
    /**
     * Set by back at minSubState; update then switches to state 2, so the background reload runs
     * in update rather than inside the key callback.
     */
    private static boolean backPending = false;
    public static final Font normalFont;
    public static final Font boldFont;
    public static final Font titleFont;
    /**
     * Height of the top and bottom bars.
     */
    public static int lineHeight;
    /**
     * Colour defaults; load step 0 replaces each of them with a hex string from /txts.dat.
     */
    public static int colorBar;
    public static int colorBackground;
    public static int colorHighlight;
    public static int colorLine;
    public static int colorAccent;
    private static String statusText;
    /**
     * Indicator bits for drawScrollArrows: 1 left, 2 right; 8 is set when at the first item or
     * page, 4 when at the last, both in between.
     */
    private static int arrowFlags;
    // soft key label index: left in the low byte, right in the next byte
    private static int softKeyFlags;
    /**
     * Start of the current blink cycle of drawScrollArrows.
     */
    public static long lastBlinkTime;
    /**
     * Index 0 is never drawn, because drawSoftKeys skips 0; indexes 1 to 5 are replaced from
     * /txts.dat.
     */
    public static String[] softKeyLabels;
    /**
     * drawList draws any wrapped line that starts with plusLabel or minusLabel in bold.
     */
    public static String plusLabel;
    public static String minusLabel;
    /**
     * Frame counter for the blinking splash prompt and menu marker; the blinking item is drawn
     * while it is 0 or more.
     */
    private static long blinkCounter;
    /**
     * Set when the bars, or in the menu the whole menu box, must be redrawn; the drawing code
     * clears it after painting them.
     */
    public static boolean overlayDirty;
    /**
     * Set when the middle area must be redrawn; paint clears it, and until it is set again the
     * middle area stays as last painted.
     */
    public static boolean listDirty;

    static {
        normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Bars are 4 pixels taller than a text row.
        lineHeight = normalFont.getHeight() + 4;
        colorBar = 0x660000;
        colorBackground = 0xFFFFFF;
        colorHighlight = 0x112753;
        colorLine = 0xAA0000;
        colorAccent = 0xFF0000;
        statusText = null;
        arrowFlags = 0;
        softKeyFlags = 0;
        lastBlinkTime = System.currentTimeMillis();
        softKeyLabels = new String[]{"", "Back", "Select", "Menu", "Image", "Text"};
        plusLabel = "Plus";
        minusLabel = "Minus";
        // helpLines is still null here; update assigns currentLines before state 5 ever draws it.
        currentLines = helpLines;
        blinkCounter = 0L;
        overlayDirty = true;
        listDirty = true;
    }
    
    /**
     * Switches to full screen before state 0 reads the size, and loads the splash background and
     * the arrow sprite used by the menu marker and the scroll indicators.
     */
    public ImageBrowserCanvas(AJMReader reader)
    {
        this.reader = reader;
        setFullScreenMode(true);
        backgroundImage = loadImage("/t.png");
        arrowImage = loadImage("/a.png");
    }

    /**
     * Final load step: reads the image table of contents from /imgs.dat, then selects category 0
     * and its first position and builds the position list, so browsing starts from a valid
     * selection. With more than one category, browsing opens on the category list at subState 0;
     * otherwise it opens on the position list at subState 1. loadComplete is set last, and that is
     * what lets update leave state 1.
     */
    private static void finishLoading()
    {
        System.out.println("Loaded: " + loadStep + " - " + loadTotal);
        System.out.println("Loading Image TOC...");
        dataStream = new DataInputStream(AJMReader.instance.getClass().getResourceAsStream("/imgs.dat"));
        try
        {
            short imageCount = dataStream.readShort();
            imageToc = new int[imageCount];
            // 3 images give 3 * 4 + 2 = 14 header bytes before the first image.
            imageDataOffset = imageCount * 4 + 2;
            // Entries keep file order, which loadPosImage relies on when it sums the sizes of
            // earlier images to find an offset.
            for (int i = 0; i < imageCount; i++)
            {
                short imageId = dataStream.readShort();
                short imageSize = dataStream.readShort();
                imageToc[i] = imageId | imageSize << 16;
            }

            dataStream.close();
        }
        catch (IOException ex)
        {
            System.out.println("ImageTOC IO Error: " + ex);
        }

        System.out.println("Loaded Image TOC... " + imageToc.length);
        currentCategory = 0;
        // Category 0 must hold at least one position type.
        currentPosition = findPosition(categoryPositions[currentCategory][0]);
        positionList = new ListMenu(getPositionNames(categoryPositions[currentCategory]), normalFont);
        activeList = positionList;
        minSubState = 1;
        subState = 1;
        if (multiCategory)
        {
            activeList = categoryList;
            minSubState = 0;
            subState = 0;
        }

        dataStream = null;
        System.gc();
        loadComplete = true;
    }

    /**
     * Runs one slice of loading per update pass, so the loading screen and its progress bar are
     * repainted between slices. Step 0 opens /txts.dat and reads labels, menu items, help and
     * publisher texts and colours. Step 1 reads the categories and the position count from the
     * same open stream. Each later step reads one position, and the last step closes the stream
     * and calls finishLoading.
     */
    private static void loadNextStep()
    {
        if (loadStep < 2)
        {
            String[] categoryNames = null;
            switch (loadStep)
            {
                case 0:
                    // The stream stays open across steps: step 1 and the position steps continue
                    // reading where this step stops, so the read order below has to match the file
                    // layout.
                    dataStream = new DataInputStream(AJMReader.instance.getClass().getResourceAsStream("/txts.dat"));
                    try
                    {
                        title = dataStream.readUTF();
                        pressAnyKeyLabel = dataStream.readUTF();
                        positionsLabel = dataStream.readUTF();
                        categoriesLabel = dataStream.readUTF();
                        // Starts at 1, keeping index 0 as the empty label.
                        for (int i = 1, max = softKeyLabels.length; i < max; i++)
                        {
                            softKeyLabels[i] = dataStream.readUTF();
                        }

                        plusLabel = dataStream.readUTF();
                        minusLabel = dataStream.readUTF();
                        for (int i = 0, max = menuItems.length; i < max; i++)
                        {
                            menuItems[i] = dataStream.readUTF();
                        }

                        // Wrapped to the width left of the scroll bar, which depends on state 0
                        // having already set screenWidth and scrollBarWidth.
                        helpLines = TextPage.wrapText(dataStream.readUTF(), screenWidth - scrollBarWidth, normalFont);
                        publisherLines = TextPage.wrapText(dataStream.readUTF(), screenWidth - scrollBarWidth, normalFont);
                        // Colours are stored as hexadecimal text; "660000" would parse to
                        // 0x660000.
                        colorBar = Integer.parseInt(dataStream.readUTF(), 16);
                        colorBackground = Integer.parseInt(dataStream.readUTF(), 16);
                        colorLine = Integer.parseInt(dataStream.readUTF(), 16);
                        colorAccent = Integer.parseInt(dataStream.readUTF(), 16);
                        colorHighlight = Integer.parseInt(dataStream.readUTF(), 16);
                    }
                    catch (IOException ex)
                    {
                        System.out.println("Error loadTexts - system: " + ex);
                    }

                    loadStep = 1;
                    break;
                case 1:
                    try
                    {
                        // Counts are single bytes read with read(), so they range from 0 to 255.
                        int categoryCount = dataStream.read();
                        categoryNames = new String[categoryCount];
                        categoryPositions = new byte[categoryCount][];
                        // Overwritten a few lines below, in this same step, once the position
                        // count is read.
                        loadTotal = (categoryCount == 1) ? 22 : 42;
                        for (int i = 0; i < categoryCount; i++)
                        {
                            categoryNames[i] = dataStream.readUTF();
                            int count = dataStream.read();
                            categoryPositions[i] = new byte[count];
                            for (int j = 0; j < count; j++)
                            {
                                categoryPositions[i][j] = (byte) dataStream.read();
                            }
                        }

                        multiCategory = (categoryCount > 1);
                        int positionCount = dataStream.read();
                        // Two header steps, one step per position and one finishing step: 5
                        // positions give loadTotal 8.
                        loadTotal = 3 + positionCount;
                        positions = new TextPage[positionCount];
                        loadStep = 2;
                    }
                    catch (IOException ex)
                    {
                        System.out.println("Error loadTexts - categories: " + ex);
                    }

                    // Built only when there is a choice of category; finishLoading selects this
                    // list only in that case.
                    if (multiCategory)
                    {
                        categoryList = new ListMenu(categoryNames, normalFont);
                    }

                    break;
                default:
                    break;
            }
        }
        else
        {
            try
            {
                // Steps 2 to loadTotal - 2 each read one position into index loadStep - 2. With 5
                // positions, steps 2 to 6 fill indexes 0 to 4, and step 7 finishes, leaving
                // loadStep equal to loadTotal so the progress bar is full.
                if (loadStep < loadTotal - 1)
                {
                    byte type = dataStream.readByte();
                    String positionTitle = dataStream.readUTF();
                    String text = dataStream.readUTF();
                    int imageCount = dataStream.read();
                    // Image ids are kept in signed bytes; loadPosImage masks them with 0xFF to get
                    // 0 to 255.
                    byte[] imageIds = new byte[imageCount];
                    for (int j = 0; j < imageCount; j++)
                    {
                        imageIds[j] = (byte) dataStream.read();
                    }

                    positions[loadStep - 2] = new TextPage(type, positionTitle, text, imageIds);
                    loadStep++;
                }
                else
                {
                    dataStream.close();
                    finishLoading();
                    loadStep++;
                }
            }
            catch (IOException ex)
            {
                System.out.println("Error loadtexts - positions: " + loadStep + " " + ex);
            }
        }

        System.gc();
    }

    /**
     * Linear search for the first position whose type equals the given value, which comes from
     * categoryPositions. The type must occur in positions.
     */
    private static TextPage findPosition(int type)
    {
        int i = 0;
        int l = positions.length;
        while (i < l && positions[i].type != type)
        {
            i++;
        }

        return positions[i];
    }

    /**
     * Maps a category's type bytes to position titles in the same order; the result becomes the
     * rows of the position list.
     */
    private static String[] getPositionNames(byte[] typeIds)
    {
        String[] names = new String[typeIds.length];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = findPosition(typeIds[i]).title;
        }

        return names;
    }

    /**
     * Fills exactly length bytes, or on an IOException returns the buffer holding whatever was
     * read, with zeros after it.
     */
    private static byte[] readBytes(DataInputStream in, int length)
    {
        byte[] d = new byte[length];
        try
        {
            in.readFully(d);
        }
        catch (IOException ex)
        {
            System.out.println("decryptError: " + ex);
        }

        return d;
    }

    /**
     * Returns null when the resource cannot be read or decoded.
     */
    private static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (IOException ex)
        {
            System.out.println("Err: loadimage: " + ex);
            TextPage.wrapText("loadImage: " + ex.toString(), screenWidth, normalFont);
        }

        return null;
    }

    /**
     * Reads one image on demand from /imgs.dat. It walks the TOC, summing the sizes of the entries
     * before the wanted id to get the offset, skips to that offset in a fresh stream, then reads
     * and decodes the bytes. The previous image is dropped before reading, so two decoded images
     * are not referenced at once. Example: with offset 10 and entries (id 5, 100 bytes) then (id
     * 7, 200 bytes), id 7 gets offset 110 and length 200. If no entry matches, len stays 0.
     */
    private static void loadPosImage(int id)
    {
        if (loadedImageId == id)
        {
            return;
        }
        loadedImageId = id;
        posImage = null;
        System.gc();
        int ofs = imageDataOffset;
        int len = 0;
        for (int i = 0, l = imageToc.length; i < l; i++)
        {
            if ((imageToc[i] & 0xFFFF) == id)
            {
                len = imageToc[i] >> 16;
                break;
            }
            ofs += imageToc[i] >> 16;
        }

        DataInputStream in = new DataInputStream(AJMReader.instance.getClass().getResourceAsStream("/imgs.dat"));
        try
        {
            // skip may pass fewer bytes than asked, so it repeats; when it passes none, one byte
            // is read instead, which ends in an EOFException at the end of the file.
            for (long n; ofs > 0; ofs -= n)
            {
                if ((n = in.skip(ofs)) <= 0)
                {
                    in.readByte();
                    n = 1;
                }
            }
            byte[] data = readBytes(in, len);
            in.close();
            posImage = Image.createImage(data, 0, len);
        }
        catch (Exception ex)
        {
            System.out.println("Error loadPosImage: " + ex);
        }

        System.gc();
    }

    /**
     * Applies the entry side of a subState: sets the status text, soft key labels and arrow bits,
     * points activeList at the right list and picks the position to show, then marks both regions
     * dirty. positionLoad is true when a different position is being opened, which restarts
     * imageIndex at 0; false keeps the current image index.
     */
    private static void updateMenuState(boolean positionLoad)
    {
        switch (subState)
        {
            case 0:
                statusText = categoriesLabel;
                // Left label 2 and right label 3, which are Select and Menu with the default
                // labels.
                softKeyFlags = 2 | 3 << 8;
                arrowFlags = 2;
                activeList = categoryList;
                break;
            case 1:
                if (multiCategory)
                {
                    // Entering the position list from the category list records the chosen
                    // category.
                    currentCategory = categoryList.selectedIndex;
                    statusText = categoryList.items[currentCategory];
                    softKeyFlags = 2 | 1 << 8;
                    arrowFlags = 3;
                    // The items are replaced only when arriving from the category list, so
                    // stepping back from an image or a text keeps the current position selection.
                    if (activeList == categoryList)
                    {
                        positionList.setItems(getPositionNames(categoryPositions[currentCategory]));
                    }

                }
                else
                {
                    statusText = positionsLabel;
                    softKeyFlags = 2 | 3 << 8;
                    arrowFlags = 2;
                }

                activeList = positionList;
                break;
            case 2:
                currentPosition = findPosition(categoryPositions[currentCategory][positionList.selectedIndex]);
                if (positionLoad)
                {
                    imageIndex = 0;
                }

                statusText = currentPosition.title;
                softKeyFlags = 0;
                arrowFlags = 0;
                // At -1, paint shows the title for one frame; update then loads the image and
                // moves on to subState 2, so the slow read happens only after that frame is drawn.
                subState = -1;
                break;
            case 3:
                if (positionLoad)
                {
                    // Needed only when keys 3 or 9 moved the selection; coming from the image
                    // view, the position is already current.
                    currentPosition = findPosition(categoryPositions[currentCategory][positionList.selectedIndex]);
                    statusText = currentPosition.title;
                    imageIndex = 0;
                }

                // Right label 4 only, the left arrow, and the down indicator when the text has
                // more than one page.
                softKeyFlags = 4 << 8;
                arrowFlags = 1;
                if (currentPosition.pageCount > 0)
                {
                    arrowFlags |= 8;
                }

                currentPage = 0;
                break;
        }

        listDirty = true;
        overlayDirty = true;
    }

    /**
     * Advances the state machine once per frame from run. It holds the canvas lock, so it never
     * interleaves with keyPressed or paint. File loading and image swaps are done here, triggered
     * by fireKeyPending and backPending, which keyPressed sets.
     */
    private synchronized void update()
    {
        switch (state)
        {
            case 0:
                try
                {
                    Thread.sleep(5L);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // The size is read here, after setFullScreenMode in the constructor. On a 128 by
                // 128 screen with a 12-pixel font, lineHeight is 16, scrollBarWidth 6,
                // listAreaHeight 128 - 32 - 4 = 92 and rowsPerPage 7.
                screenWidth = getWidth();
                screenHeight = getHeight();
                scrollBarWidth = screenWidth / 20;
                listAreaHeight = screenHeight - (lineHeight << 1) - 4;
                rowsPerPage = listAreaHeight / normalFont.getHeight();
                state = 1;
                break;
            case 1:
                if (!loadComplete)
                {
                    loadNextStep();
                    break;
                }

                // State 3 waits for any key.
                state = 3;
                break;
            case 2:
                // Leaves browsing: swaps the browse background back to the splash image, dropping
                // the old one and collecting before the new one loads.
                backgroundImage = null;
                System.gc();
                backgroundImage = loadImage("/t.png");
                overlayDirty = true;
                menuSelection = 0;
                state = 4;
                break;
            case 4:
                if (fireKeyPending)
                {
                    switch (menuSelection)
                    {
                        case 0:
                            state = 6;
                            break;
                        case 1:
                        case 2:
                            overlayDirty = true;
                            listDirty = true;
                            statusText = menuItems[menuSelection];
                            currentPage = 0;
                            softKeyFlags = 1 << 8;
                            arrowFlags = 0;
                            currentLines = (menuSelection == 1) ? helpLines : publisherLines;
                            // pageCount is a last page index, so a value above 0 means a second
                            // page exists and the down indicator starts on.
                            pageCount = TextPage.countPages(currentLines.length);
                            if (pageCount > 0)
                            {
                                arrowFlags = 8;
                            }

                            state = 5;
                            break;
                        case 3:
                            running = false;
                            break;
                    }

                    // Cleared after handling, so keyPressed accepts menu keys again.
                    fireKeyPending = false;
                }
                break;
            case 5:
                break;
            case 6:
                // Enters browsing: loads the browse background and applies the current subState,
                // which is minSubState both on first entry and after leaving through back.
                backgroundImage = null;
                System.gc();
                backgroundImage = loadImage("/s.png");
                updateMenuState(false);
                state = 7;
                break;
            case 7:
            {
                switch (subState)
                {
                    case 2:
                        break;
                    case 3:
                        break;
                    case -1:
                        // Waits until paint has drawn the -1 frame, since drawStatusBar clears
                        // overlayDirty, before the blocking image load.
                        if (!overlayDirty)
                        {
                            loadPosImage(currentPosition.imageIds[imageIndex] & 0xFF);
                            statusText = currentPosition.title;
                            softKeyFlags = 5 | 1 << 8;
                            // Left and right arrows are always on; the up and down bits follow the
                            // same first/last rule as lists, applied to imageIndex.
                            arrowFlags = 3;
                            if (currentPosition.imageIds.length > 1)
                            {
                                if (imageIndex == 0)
                                {
                                    arrowFlags |= 8;
                                }
                                else if (imageIndex == currentPosition.imageIds.length - 1)
                                {
                                    arrowFlags |= 4;
                                }
                                else
                                {
                                    arrowFlags |= 8 | 4;
                                }

                            }

                            overlayDirty = true;
                            listDirty = true;
                            subState = 2;
                        }
                        break;
                    case 0:
                    case 1:
                        // Keeps the left and right bits and recomputes up and down from the list
                        // selection on every pass; a one-item list gets only bit 8.
                        arrowFlags &= 3;
                        if (activeList.selectedIndex == 0)
                        {
                            arrowFlags |= 8;
                        }
                        else if (activeList.selectedIndex == activeList.itemCount - 1)
                        {
                            arrowFlags |= 4;
                        }
                        else
                        {
                            arrowFlags |= 8 | 4;
                        }

                        break;
                }

                if (backPending)
                {
                    state = 2;
                    backPending = false;
                }

                break;
            }
        }
    }

    /**
     * Main loop: update, then repaint and serviceRepaints so the frame is painted before the time
     * is measured, then wait out the rest of the 45 ms frame. A pass that took 30 ms waits 15 ms;
     * one that took 45 ms or more does not wait. After Exit it drops the positions and calls
     * destroyApp(false) on the reader.
     */
    @Override
    public final void run()
    {
        long frameStart = 0L;
        long frameTime = 0L;
        do
        {
            frameStart = System.currentTimeMillis();
            update();
            Thread.yield();
            repaint();
            serviceRepaints();
            if ((frameTime = System.currentTimeMillis() - frameStart) < 45L)
            {
                try
                {
                    synchronized (this)
                    {
                        // Timed wait; it also releases the canvas lock during the pause, so
                        // keyPressed and paint can run.
                        wait(45L - frameTime);
                    }
                }
                catch (Exception e)
                {
                    Thread.yield();
                }
            }

        }
        while (running);
        int i = 0;
        int l = positions.length;
        while (i < l)
        {
            positions[i] = null;
            i++;
        }

        System.gc();
        reader.destroyApp(false);
    }

    /**
     * Steps the browsing level by delta and applies it, clamped to minSubState..3. A clamped step
     * returns without calling updateMenuState, so nothing changes on screen. Only a forward step
     * from the position list counts as opening a new position. Example: in text view (3), forward
     * gives 4, which is clamped to 3 and ignored; back gives 2 and reopens the image at the
     * current imageIndex.
     */
    private static void moveSubState(int delta)
    {
        boolean loadNewPositionData = false;
        if (subState == 1)
        {
            if (delta == 1)
            {
                loadNewPositionData = true;
            }

        }

        if ((subState += delta) < minSubState)
        {
            subState = minSubState;
            return;
        }

        if (subState > 3)
        {
            subState = 3;
            return;
        }
        else
        {
            updateMenuState(loadNewPositionData);
        }

    }

    /**
     * Pages text and resets the up and down indicator bits. The bits are cleared first and set
     * again only for UP or DOWN on text with more than one page. Example: with pageCount 2, DOWN
     * on page 1 gives page 2 and only bit 4; UP on page 0 stays at 0 with only bit 8.
     */
    private static void moveCursor(int direction, int pageCount)
    {
        arrowFlags &= ~(8 | 4);
        if (pageCount > 0)
        {
            if (direction == DOWN || direction == UP)
            {
                if (direction == DOWN)
                {
                    currentPage++;
                }
                else if (direction == UP)
                {
                    currentPage--;
                }

                // currentPage runs from 0 to pageCount, so pageCount is the last page index, not
                // the number of pages.
                if (currentPage <= 0)
                {
                    currentPage = 0;
                    arrowFlags |= 8;
                }
                else if (currentPage >= pageCount)
                {
                    currentPage = pageCount;
                    arrowFlags |= 4;
                }
                else
                {
                    arrowFlags |= 8 | 4;
                }

            }

        }

        listDirty = true;
    }

    /**
     * Handles keys under the canvas lock. Cheap moves change state directly, while file work is
     * left to update through fireKeyPending and backPending. Key code -202 is handled as select
     * and -203 as back wherever they are checked.
     */
    @Override
    public final synchronized void keyPressed(int keyCode)
    {
        int action;
        switch (state)
        {
            case 3:
                // Any key leaves the splash.
                state = 4;
                break;
            case 4:
                if (!fireKeyPending)
                {
                    // -202 acts like FIRE in the menu.
                    if (keyCode == -202)
                    {
                        fireKeyPending = true;
                    }
                    else
                    {
                        switch (getGameAction(keyCode))
                        {
                            case DOWN:
                                menuSelection++;
                                if (menuSelection == menuItems.length)
                                {
                                    menuSelection = 0;
                                }

                                overlayDirty = true;
                                break;
                            case UP:
                                menuSelection--;
                                if (menuSelection < 0)
                                {
                                    menuSelection = menuItems.length - 1;
                                }

                                overlayDirty = true;
                                break;
                            case FIRE:
                                fireKeyPending = true;
                                break;
                        }
                    }

                }
                break;
            case 5:
                // -203 returns from the help or publisher text to the menu; any other key pages
                // the text.
                if (keyCode == -203)
                {
                    overlayDirty = true;
                    state = 4;
                }
                else
                {
                    moveCursor(getGameAction(keyCode), pageCount);
                }

                break;
            case 7:
                switch (subState)
                {
                    case 2:
                    case 3:
                        // While an image or text is shown, keys 3 and 9 step to the previous or
                        // next position in the list and open it.
                        if (keyCode == KEY_NUM3)
                        {
                            positionList.moveSelection(-1);
                            updateMenuState(true);
                            return;
                        }

                        if (keyCode == KEY_NUM9)
                        {
                            positionList.moveSelection(1);
                            updateMenuState(true);
                            return;
                        }

                        break;
                    default:
                        if (keyCode == KEY_NUM3 || keyCode == KEY_NUM9)
                        {
                            return;
                        }

                        break;
                }

                if (keyCode == -202)
                {
                    moveSubState(1);
                }
                else if (keyCode == -203)
                {
                    // Back at the lowest level leaves browsing; update performs the switch on its
                    // next pass.
                    if (subState == minSubState)
                    {
                        backPending = true;
                    }
                    else
                    {
                        moveSubState(-1);
                    }

                }
                else
                {
                    // Other keys go through game actions: RIGHT and FIRE step forward, LEFT steps
                    // back, and UP and DOWN act on the current level.
                    switch (action = getGameAction(keyCode))
                    {
                        case RIGHT:
                        case FIRE:
                            moveSubState(1);
                            break;
                        case LEFT:
                            moveSubState(-1);
                            break;
                        case UP:
                        case DOWN:
                            switch (subState)
                            {
                                case 0:
                                case 1:
                                    if (action == DOWN)
                                    {
                                        // update recomputes the indicator bits from the new
                                        // selection on its next pass.
                                        activeList.moveSelection(1);
                                    }
                                    else if (action == UP)
                                    {
                                        activeList.moveSelection(-1);
                                    }

                                    listDirty = true;
                                    break;
                                case 2:
                                    if (currentPosition.imageIds.length > 1)
                                    {
                                        // Steps through the image ids of the position, clamped to
                                        // 0 and imageIds.length - 1. Only a real move reopens the
                                        // image through updateMenuState.
                                        imageIndex = (byte) ((action == UP) ? imageIndex - 1 : imageIndex + 1);
                                        if (imageIndex < 0)
                                        {
                                            imageIndex = 0;
                                        }
                                        else if (imageIndex == currentPosition.imageIds.length)
                                        {
                                            imageIndex--;
                                        }
                                        else
                                        {
                                            updateMenuState(false);
                                        }

                                    }

                                    break;
                                case 3:
                                    // Pages the position's wrapped text.
                                    moveCursor(action, currentPosition.pageCount);
                                    break;
                            }

                            break;
                    }
                }

                break;
        }

    }

    @Override
    public final void keyReleased(int keyCode)
    {
    }

    /**
     * Draws the blinking arrows in the top bar corners and the small box in the middle of the
     * bottom bar. The boxes are refilled on every call, which erases the previous frame's arrows.
     * Arrows then appear by timing within an 800 ms cycle: up and down after 400 ms, left and
     * right after 680 ms, and the cycle restarts once 800 ms have passed. Each arrow is drawn by
     * clipping arrowImage to a small rectangle and offsetting the image under it.
     */
    private static void drawScrollArrows(Graphics g, int flags)
    {
        int halfline = lineHeight >> 1;
        g.setColor(colorBar);
        g.fillRect(0, 1, 11, lineHeight - 2);
        g.fillRect(screenWidth - 10, 1, 10, lineHeight - 2);
        g.fillRect((screenWidth >> 1) - 4, screenHeight - lineHeight + 1, 7, lineHeight);
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - lastBlinkTime) - 400L > 0L)
        {
            if (elapsed - 680L > 0L)
            {
                if ((flags & 1) == 1)
                {
                    g.setClip(5, 0, 5, lineHeight);
                    // The clip shows only a 5-pixel slice of the arrow image.
                    g.drawImage(arrowImage, 4, lineHeight >> 1, Graphics.LEFT | Graphics.VCENTER);
                }

                if ((flags & 2) == 2)
                {
                    g.setClip(screenWidth - 10, 0, 5, lineHeight);
                    g.drawImage(arrowImage, screenWidth - 15, lineHeight >> 1, Graphics.LEFT | Graphics.VCENTER);
                }

            }

            if ((flags & 4) == 4)
            {
                g.setClip((screenWidth >> 1) - 4, screenHeight - lineHeight + halfline - 4, 7, 4);
                g.drawImage(arrowImage, (screenWidth >> 1) - 14, screenHeight - lineHeight + halfline - 4, Graphics.TOP | Graphics.LEFT);
            }

            if ((flags & 8) == 8)
            {
                g.setClip((screenWidth >> 1) - 4, screenHeight - lineHeight + halfline, 7, 4);
                g.drawImage(arrowImage, (screenWidth >> 1) - 14, screenHeight - lineHeight + halfline - 4, Graphics.TOP | Graphics.LEFT);
            }

            // Restores the full clip so later drawing is not cut to the last arrow's rectangle.
            g.setClip(0, 0, screenWidth, screenHeight);
            if (elapsed - 800L > 0L)
            {
                lastBlinkTime = System.currentTimeMillis();
            }

        }

    }

    private static void drawList(String[] lines, Graphics g, int x, int y, int pageCount)
    {
        int rowHeight = normalFont.getHeight();
        int lineCount = lines.length;
        int offset = currentPage * rowsPerPage;
        int len = lineCount - offset >= rowsPerPage ? rowsPerPage : lineCount - offset;
        String line = null;
        for (int i = 0; i < len; i++)
        {
            line = lines[i + offset];
            if (line.startsWith(plusLabel) || line.startsWith(minusLabel))
            {
                g.setFont(boldFont);
            }

            g.drawString(line, x, y + i * rowHeight, Graphics.TOP | Graphics.LEFT);
            if (g.getFont() == boldFont)
            {
                g.setFont(normalFont);
            }

        }

        // pageCount is a last index, so + 1 turns it into a page count for the thumb size.
        drawScrollBar(g, currentPage, pageCount + 1);
    }

    /**
     * A black copy one pixel down and right sits under the white text, so labels stay readable on
     * the image backgrounds.
     */
    private static void drawShadowText(Graphics g, String label, int x, int y, int anchor)
    {
        g.setColor(0);
        g.drawString(label, x + 1, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(label, x, y, anchor);
    }

    /**
     * Takes label indexes from softkeys, in the layout of softKeyFlags, and draws them in the
     * bottom corners; index 0 draws nothing.
     */
    private static void drawSoftKeys(Graphics g, int softkeys)
    {
        int keyy = screenHeight - 1;
        int left = softkeys & 0xFF;
        int right;
        if (left > 0)
        {
            drawShadowText(g, softKeyLabels[left], 4, keyy, Graphics.LEFT | Graphics.BOTTOM);
        }

        if ((right = softkeys >> 8) > 0)
        {
            drawShadowText(g, softKeyLabels[right], screenWidth - 4, keyy, Graphics.RIGHT | Graphics.BOTTOM);
        }

    }

    public static void drawScrollBar(Graphics g, int index, int count)
    {
        // The track sits scrollBarWidth + 2 from the right edge, just below the top bar, and the
        // thumb is inset by 1 inside it.
        int y = lineHeight + 2;
        g.setColor(colorBar);
        g.fillRect(screenWidth - scrollBarWidth - 2, y, scrollBarWidth, listAreaHeight);
        g.setColor(colorAccent);
        // count must be above 0. With an area of 90, 3 pages and page 1, the thumb is 30 high and
        // starts 30 down.
        int h = listAreaHeight / count;
        int ofs = listAreaHeight * index / count;
        g.fillRect(screenWidth - scrollBarWidth - 1, y + 1 + ofs, scrollBarWidth - 2, h - 1);
    }

    /**
     * Draws the top and bottom bar fills and the soft keys only when overlayDirty is set, then
     * clears it; the status text and the blinking arrows are drawn on every call. In image view on
     * screens less than 128 pixels high, the bar fills and arrows are left out so the image is not
     * covered; the soft keys are still drawn.
     */
    private static void drawStatusBar(Graphics g)
    {
        boolean simple = subState == 2 && posImage != null && screenHeight < 128;
        if (overlayDirty)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (!simple)
            {
                g.setColor(colorBar);
                g.fillRect(0, screenHeight - (lineHeight - 1), screenWidth, lineHeight + 3);
                g.setColor(colorLine);
                g.drawLine(1, screenHeight - lineHeight, screenWidth - 2, screenHeight - lineHeight);
                g.drawLine(0, screenHeight - (lineHeight - 1), 0, screenHeight);
                g.drawLine(screenWidth - 1, screenHeight - (lineHeight - 1), screenWidth - 1, screenHeight);
                g.setColor(colorBar);
                g.fillRect(0, 0, screenWidth, lineHeight - 1);
                g.setColor(colorAccent);
                g.drawRect(0, 0, screenWidth - 1, lineHeight - 1);
            }

            drawSoftKeys(g, softKeyFlags);
            overlayDirty = false;
        }

        g.setFont(normalFont);
        g.setColor(0xFFFFFF);
        // Text too wide to center starts at x 12, just right of the 11-pixel left arrow box; in
        // image view it is always centered.
        if (normalFont.stringWidth(statusText) > screenWidth - 10 && subState != 2)
        {
            g.drawString(statusText, 12, lineHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        else
        {
            g.drawString(statusText, screenWidth >> 1, lineHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
        }

        if (!simple)
        {
            drawScrollArrows(g, arrowFlags);
        }

    }

    /**
     * Centers the menu box vertically. With 4 items, a 12-pixel font and a 128-pixel screen, y =
     * 64 - 2 * 12 = 40, the box starts at 28 and is 12 * 5 + 7 = 67 high. The box and items are
     * redrawn only when overlayDirty is set; the selection marker blinks on every call in state 4.
     */
    private static void drawMenu(Graphics g)
    {
        g.setFont(normalFont);
        int menusize = menuItems.length;
        int h = normalFont.getHeight();
        int y = (screenHeight >> 1) - (menusize >> 1) * h;
        if (overlayDirty)
        {
            int height = (h >> 1) + (h >> 2) - 2;
            g.setColor(colorHighlight);
            g.fillRect(screenWidth >> 3, y - h, screenWidth - (screenWidth >> 2), h * (menusize + 1) + height);
            g.setColor(colorAccent);
            g.drawRect(screenWidth >> 3, y - h, screenWidth - (screenWidth >> 2), h * (menusize + 1) + height);
            for (int i = 0; i < menusize; i++)
            {
                g.setColor(0xFFFFFF);
                g.drawString(menuItems[i], screenWidth >> 1, y - (h >> 2) + i * h, Graphics.HCENTER | Graphics.TOP);
            }

            g.setColor(0xFFFFFF);
            g.drawString(softKeyLabels[2], 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
            overlayDirty = false;
        }

        if (state == 4)
        {
            y -= h >> 2;
            // blinkCounter counts from 8 down to -8 and restarts at 8: 9 frames show the arrow
            // slice and 8 frames fill the marker area with the box colour.
            if (blinkCounter >= 0L)
            {
                g.setClip((screenWidth >> 3) + 5, y + menuSelection * h, 5, h);
                g.drawImage(arrowImage, screenWidth >> 3, y + menuSelection * h + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            else
            {
                g.setColor(colorHighlight);
                g.fillRect((screenWidth >> 3) + 5, y + menuSelection * h, 5, h);
            }

            if (blinkCounter-- == -8L)
            {
                blinkCounter = 8L;
            }

        }

    }

    private static void drawTitleScreen(Graphics g)
    {
        g.setColor(colorBackground);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString(title, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Draws according to state. The loading, splash and transition screens are redrawn fully on
     * every frame; the menu, text and browse screens redraw only what overlayDirty and listDirty
     * mark.
     */
    @Override
    public final synchronized void paint(Graphics g)
    {
        switch (state)
        {
            case 5:
                if (listDirty)
                {
                    g.setClip(0, lineHeight, screenWidth, screenHeight - (lineHeight << 1));
                    g.setColor(colorBackground);
                    g.fillRect(0, lineHeight, screenWidth, screenHeight - (lineHeight << 1));
                    g.setColor(0xFFFFFF);
                    g.setFont(normalFont);
                    drawList(currentLines, g, 2, lineHeight + 1, pageCount);
                    listDirty = false;
                }

                drawStatusBar(g);
                break;
            case 1:
                g.setColor(colorBackground);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                g.setFont(normalFont);
                g.setColor(0);
                g.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);
                g.setColor(colorAccent);
                // The bar grows with loadStep / loadTotal; step 4 of 8 fills half the width.
                g.fillRect(0, screenHeight - lineHeight, screenWidth * loadStep / loadTotal, lineHeight);
                g.setColor(0xFFFFFF);
                g.drawString(title, screenWidth >> 1, screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            case 2:
            case 6:
                drawTitleScreen(g);
                break;
            case 4:
                if (overlayDirty)
                {
                    g.setColor(colorBackground);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }

                drawMenu(g);
                break;
            case 3:
            {
                g.setColor(colorBackground);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if (blinkCounter >= 0L)
                {
                    g.setFont(normalFont);
                    drawShadowText(g, pressAnyKeyLabel, screenWidth >> 1, screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
                }

                // Pre-decrement: after the first cycle, the prompt shows for 5 frames (4 to 0) and
                // hides for 3 (-1 to -3).
                if (--blinkCounter == -4L)
                {
                    blinkCounter = 4L;
                }

                break;
            }
            case 7:
                g.setFont(normalFont);
                if (listDirty)
                {
                    // When the bars will be redrawn as well, the background image may cover them;
                    // otherwise the clip keeps it inside the middle area.
                    if (!overlayDirty)
                    {
                        g.setClip(0, lineHeight, screenWidth, screenHeight - (lineHeight << 1));
                    }

                    g.setColor(colorBackground);
                    g.fillRect(0, lineHeight, screenWidth, screenHeight - (lineHeight << 1));
                    g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }

                switch (subState)
                {
                    case 0:
                    case 1:
                        activeList.paint(g);
                        break;
                    case 3:
                        if (listDirty)
                        {
                            g.setColor(0xFFFFFF);
                            // Drawn only when listDirty is set, so a paging step redraws the text
                            // while still frames keep what is already shown.
                            drawList(currentPosition.lines, g, 2, lineHeight + 1, currentPosition.pageCount);
                        }

                        break;
                    case 2:
                        if (posImage != null && listDirty)
                        {
                            // Painted once per listDirty over the freshly drawn background; later
                            // frames leave it as drawn.
                            g.drawImage(posImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        break;
                    // This frame is shown before the image loads; update starts the load only
                    // after drawStatusBar has cleared overlayDirty for it.
                    case -1:
                        g.setFont(titleFont);
                        drawShadowText(g, title, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
                        g.setFont(normalFont);
                        break;
                }

                // Cleared here, and drawStatusBar clears overlayDirty, so both flags are down
                // after a browse frame.
                listDirty = false;
                drawStatusBar(g);
                break;
        }

    }

}
