import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The graphical interface thread
 */
public final class GameCanvas extends Canvas implements Runnable
{

	public pzl midlet;
	
	/** The used random instance*/
	public Random random;

	public boolean paused = false;
	public int currentScreen;
	public int score;
	public int currentState;
	public int levelNumber;
	public boolean redraw;
	public Image images[] = new Image[64];
	public int variant = -1;
	public int level2 = 0;
	
	public byte[] saveData;
	public boolean dirty = false;
	
	public int cellSize = 16;
	public boolean cheatsEnabled;
	public boolean gameOver;
	public String message;
	public boolean demoAvailable;
	public String demoLink;

	public MenuManager audio;

	public TextRenderer textRenderer;
	private String inputBuffer = "";

	public long lastTimes[] = new long[2];
	public boolean channelActive[] = {
		false, false
	};
	public int channelTimers[] = new int[2];

    /**
     * The default loop procedure
     */
    public final void run()
    {
        long nextTick = 0L;
        long nextDraw = 0L;
        while(true)
            try
            {
                long now = System.currentTimeMillis();
                // Paces repaints to about one per 50 ms: sleeps the rest of the slot and sets
                // nextDraw to the wake time. On the first pass, or when the clock jumps back, it
                // only sleeps 1 ms. 20 ms elapsed gives a 30 ms sleep.
                if(now - nextDraw < 50L && now - nextDraw >= 0L)
                {
                    try
                    {
                        Thread.sleep(50L - (now - nextDraw));
                        nextDraw = now + (50L - (now - nextDraw));
                    }
                    catch(InterruptedException ie) { }
                } else
                {
                    try
                    {
                        Thread.sleep(1L);
                        nextDraw = now + 1L;
                    }
                    catch(InterruptedException ie) { }
                }
                if(!paused)
                    repaint();
            }
            catch(Exception e) { }
        
    }

	private void setPointer(int i, int j)
	{
		channelActive[i] = true;
		channelTimers[i] = j;
	}
	
	public Graphics graphics;
	public int screenWidth;
	public int screenHeight;
	public int cameraY;
	public int cameraX;
	public Graphics nextGraphics;
	public int ww;
	public int tw;

    private void setGraphics(Graphics g, int dx, int dy)
    {
        // Saves one level only; a second setGraphics before restoreGraphics loses the first saved
        // state.
        nextGraphics = graphics;
        ww = cameraX;
        tw = cameraY;
        graphics = g;
        cameraX = dx;
        cameraY = dy;
    }

    private void restoreGraphics()
    {
        graphics = nextGraphics;
        cameraX = ww;
        cameraY = tw;
    }

    private void setColor2(int color)
    {
        graphics.setColor(color);
    }

    private void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(cameraX + x, cameraY + y, width, height);
    }

    private void drawRect(int x, int y, int width, int height)
    {
        graphics.drawRect(cameraX + x, cameraY + y, width, height);
    }

	// Clips to the rectangle shifted by the camera, trimmed to the screen
	private void setClipRect(int clipX, int clipY, int clipWidth, int clipHeight)
	{
        int nClipY;
        // A negative origin shrinks the size by the overhang: clipY -5 with cameraY 0 and height
        // 20 clips rows 0 to 14.
        if ((nClipY = clipY + cameraY) < 0)
        {
            clipHeight += clipY + cameraY;
            nClipY = 0;
        }
        int nClipX;
        if ((nClipX = clipX + cameraX) < 0)
        {
            clipWidth += clipX + cameraX;
            nClipX = 0;
        }
        if(cameraY + clipY + clipHeight > screenHeight)
            clipHeight = screenHeight - nClipY;
        if(cameraX + clipX + clipWidth > screenWidth)
            clipWidth = screenWidth - nClipX;
        graphics.setClip(nClipX, nClipY, clipWidth, clipHeight);
    }

	private void drawImageCentered(Image img, int x, int y)
	{
		drawImageAt(img, x -(img.getWidth() >> 1), y -(img.getHeight() >> 1));
	}

	private void drawImageAt(Image img, int x, int y)
	{
		// Anchor 20 is TOP|LEFT.
		graphics.drawImage(img, cameraX + x, cameraY + y, 20);
	}

	private void drawLine(int x, int y, int i1, int i2)
	{
		graphics.drawLine(x + cameraX, y + cameraY, i1 + cameraX, i2 + cameraY);
	}

	private static int sin(int j)
	{
		// Angles must be 0 or more, since Java's % keeps a negative sign; the table holds one
		// entry per 3 degrees.
		j %= 360;
		return sineTable[j / 3];
	}

	private static int cos(int i)
	{
		// Cosine is sine shifted by 90 degrees, so cos(0) reads sineTable[30].
		i = (i + 90) % 360;
		return sineTable[i / 3];
	}

	private void vibrate2(int time)
	{
		Display.getDisplay(midlet).vibrate(time);
	}

	private int randomInt(int seed)
	{
		// Gives 0 to seed-1; seed must be nonzero. Returns 0 when no Random is set.
		if(random != null)
			return Math.abs(random.nextInt() % seed);

		return 0;
	}

	private int lastResourceIndex = 0;
	public boolean hasLoadedText = false;
	public DataInputStream dataStream = null;
	public InputStream resourceStream = null;
	public String labels[];
	public boolean imagesLoaded = false;
	public String indexedStrings[];
	public int cursor[] = new int[32];
	public int frame = 0;
	public int currentScene = -1;
	public boolean finished = false;
	public Image gemImages[];

	private void openResource(String s)
	{
        resourceStream = getClass().getResourceAsStream(s);
        dataStream = new DataInputStream(resourceStream);
	}

	private void closeResource()
	{
		try
		{
			dataStream.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		lastResourceIndex = -1;
	}

	private Image loadGemImage(int i)
	{
		int j = 0;
		int k = ImageTable.gemOffsets[i + 1] - ImageTable.gemOffsets[i];
		byte buffer[];
		if((buffer = new byte[k]).length < k)
			buffer = new byte[k];
        try
        {
            // Skips forward from the end of the last image read, so within one open stream gems
            // must be read in ascending index order; after closeResource the index is -1 and the
            // skip counts from the file start.
            if(lastResourceIndex != -1)
                dataStream.skipBytes(ImageTable.gemOffsets[i] - ImageTable.gemOffsets[lastResourceIndex + 1]);
            else
                dataStream.skipBytes(ImageTable.gemOffsets[i]);
            dataStream.read(buffer, 0, k);
        }
        catch(Exception e)
        {
			e.printStackTrace();
		}
		lastResourceIndex = i;
		return Image.createImage(buffer, 0, k);
	}

	private Image loadImage(int i)
	{
        int j = 0;
        images[i] = null;
        int k = ImageTable.imageOffsets[i + 1] - ImageTable.imageOffsets[i];
        byte buffer[];
        if((buffer = new byte[k]).length < k)
            buffer = new byte[k];
        try
        {
            // Same forward-only rule as for gems: the stream never rewinds, so indices must rise
            // between openResource and closeResource. Offsets 100 and 250 give a 150-byte image.
            if(lastResourceIndex != -1)
                dataStream.skipBytes(ImageTable.imageOffsets[i] - ImageTable.imageOffsets[lastResourceIndex + 1]);
            else
                dataStream.skipBytes(ImageTable.imageOffsets[i]);
            dataStream.read(buffer, 0, k);
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("idx: ").append(i).toString());
            System.out.println((new StringBuffer()).append("nImg.lenght: ").append(images.length).toString());
            e.printStackTrace();
        }
        images[i] = Image.createImage(buffer, 0, k);
        lastResourceIndex = i;
        return images[i];
    }

	private Image loadBackgroundImage(int i)
	{
		int j = 0;
		int k = ImageTable.backgroundOffsets[i + 1] - ImageTable.backgroundOffsets[i];
		byte buffer[];
		if((buffer = new byte[k]).length < k)
			buffer = new byte[k];
		try
        {
            // Opens its own stream but overwrites the shared dataStream field, so it must not run
            // between openResource and closeResource.
            resourceStream = getClass().getResourceAsStream("/RES_BG.bin");
            dataStream = new DataInputStream(resourceStream);
            try
            {
                dataStream.skipBytes(ImageTable.backgroundOffsets[i]);
                dataStream.read(buffer, 0, k);
            }
            catch(Exception e)
            {
				System.out.println((new StringBuffer()).append("idx: ").append(i).toString());
				System.out.println((new StringBuffer()).append("nImg.lenght: ").append(images.length).toString());
				e.printStackTrace();
			}
			dataStream.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return Image.createImage(buffer, 0, k);
	}

	private void startBackgroundTask(int i)
	{
		hasLoadedText = true;
		Thread t = new Thread()
		{
            public final void run()
            {
                try
                {
                    switch(currentScreen)
                    {
                    default:
                        break;

                    case 32: // ' '
                        reset();
                        break;

                    case 16: // '\020'
                        resetGame();
                        break;

                    case 256:
                        // Returns without clearing hasLoadedText, so the loading overlay stays up
                        // until exit.
                        GameCanvas.saveData(saveData);
                        midlet.Exit();
                        return;
                    }
                    // Runs after reset, resetGame or an unknown screen.
                    score = 0;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                hasLoadedText = false;
            }
		};
		t.start();
	}

	private boolean drawLoadingOverlay(Graphics g)
	{
		if(hasLoadedText)
		{
			audio.setState(32);
			// Fills one row past the screen height, then restores the normal clip.
			g.setClip(0, 0, screenWidth, screenHeight + 1);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight + 1);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x404040);
			String s = labels[22];
			// Draws the label at the eight neighbouring offsets in dark gray as an outline, then
			// in white on top. Anchor 0x14 is TOP|LEFT. It sits right-aligned with a margin of
			// screenWidth/30, 8 pixels on a 240-wide screen.
			for(int k = -1; k <= 1; k++)
			{
				for(int l = -1; l <= 1; l++)
				{
					if(k == 0 && l == 0)
						continue;
					g.drawString(s, (k + screenWidth -
							Font.getDefaultFont().stringWidth(s) -
							(screenWidth / 30)), (l + screenHeight -
							Font.getDefaultFont().getHeight() - 2), 0x14);
				}

			}

			g.setColor(0xffffff);
			g.drawString(s, (screenWidth - Font.getDefaultFont().stringWidth(s) -
				(screenWidth / 30)), (screenHeight - Font.getDefaultFont().getHeight() - 2),
				0x14);
			return true;
		} else
		{
			return false;
		}
	}

	private static boolean loadSaveData(byte data[])
	{
		boolean success = false;
		byte savedata[] = null;
		RecordStore rs = null;
		try
		{
			try
			{
				rs = RecordStore.openRecordStore("PUZZLEPACK", true);
				savedata = rs.getRecord(1);
				int j = savedata.length;
				int k = 0;
				// Copies record 1 into data; data must be at least as long as the record. Success
				// needs at least one byte copied, and any exception yields false.
				do
				{
					if(k >= j)
					{
						if(k > 0)
							success = true;
						break;
					}
					data[k] = savedata[k];
					k++;
				} while(true);
			}
			finally
			{
				if(rs != null)
					rs.closeRecordStore();
			}
		}
		catch(Exception e) { }
		return success;
	}

	public static boolean saveData(byte data[])
	{
		boolean result = false;
		RecordStore rs = null;
		try
		{
			try
			{
				rs = RecordStore.openRecordStore("PUZZLEPACK", true);
				// The first record added gets ID 1, which is the ID loadSaveData and later saves
				// use.
				if(rs.getNumRecords() == 0)
					rs.addRecord(data, 0, data.length);
				else
					rs.setRecord(1, data, 0, data.length);
				result = true;
			}
			finally
			{
				if(rs != null)
					rs.closeRecordStore();
			}
		}
		catch(Exception e) { }
		return result;
	}

	private void loadStrings(String s)
	{
		byte b[] = readResourceBytes(s);
		labels = new String[107];
		int offset = 0;
		int count = 0;
        try
        {
            // Each entry is a big-endian 2-byte length followed by that many bytes. A short file
            // leaves the remaining labels null, because the exception is swallowed.
            for(int i = 0; i < 107; i++)
            {
                short len = readShort(b, offset);
                offset += 2;
                labels[i] = new String(b, offset, len);
                offset += len;
            }
        }
        catch(Exception e) { }
		System.gc();
		try
		{
			Thread.sleep(100L);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private void loadIndexedStrings(String s)
	{
		byte b[] = readResourceBytes(s);
		indexedStrings = new String[135];
		int offset = 0;
		int count = 0;
        try
        {
            // Skips the 107 label entries that share this file; indexedStrings 0 to 106 stay null.
            for(int i = 0; i < 107; i++)
            {
                short len = readShort(b, offset);
                offset += 2;
                offset += len;
            }

            for(int i = 107; i < 135; i++)
            {
                short len = readShort(b, offset);
                offset += 2;
                indexedStrings[i] = new String(b, offset, len);
                logLine((new StringBuffer()).append("INDEX  ").append(i).append(": ").append(indexedStrings[i]).toString());
                offset += len;
            }

        }
        catch(Exception e) { }
		System.gc();
	}

	private byte[] readResourceBytes(String s)
	{
		// Reads the resource twice, once to count its bytes and once to fill the array. Lookup
		// goes through String's class, so s needs a leading '/'.
		byte b[] = new byte[resourceLength(s)];
		try
		{
			DataInputStream stream = new DataInputStream(s.getClass().getResourceAsStream(s));
			for(int j = 0; j < b.length; j++)
			{
				b[j] = stream.readByte();
			}

			stream.close();
		}
		catch(IOException e) { }
		return b;
	}

	private static int resourceLength(String s)
	{
		int count = 0;
		try
		{
			InputStream in = s.getClass().getResourceAsStream(s);
			while(in.read() >= 0) 
				count++;
			in.close();
		}
		catch(IOException e) { }
		return count;
	}

	private static short readShort(byte data[], int offset)
	{
		int ch1 = data[offset] & 0xff;
		int ch2 = data[offset + 1] & 0xff;
		// Signed big-endian: bytes 0x01 0x2C give 300; lengths over 32767 come out negative.
		return (short)((ch1 << 8) + ch2);
	}

	public final void resetGame()
	{
		currentState = -1;
		
		int l = cursor.length;
		// Variant -1 starts at level 15 and clears the cursor; variant 0 starts at 2, any other at
		// 4.
		if(variant == -1)
		{
			levelNumber = 15;
			for(int j = 0; j < l; j++)
				cursor[j] = 0;

			if(midlet.upsellURL != null)
			{
				gameOver = true;
				message = midlet.upsellURL;
				actionTable[1][1] = 5;
			}
			if(midlet.demoURL != null)
			{
				demoAvailable = true;
				demoLink = midlet.demoURL;
			}
		} else
		if(variant == 0)
			levelNumber = 2;
		else
			levelNumber = 4;
		finished = false;
		redraw = false;
		currentScene = -1;
		
		initResources();
	}

	private void releaseImage()
	{
		images[1] = null;
	}

	private void initResources()
	{
		int i = 0;
        openResource("/RES_IMG.bin");
        if(!imagesLoaded)
            loadImage(0);
        if(!imagesLoaded)
        {
            loadImage(1);
            imagesLoaded = true;
        }
        loadImage(5);
        loadImage(7);
        closeResource();
        // The stream was closed, so reopening resets the position and images 5 and 7 are read
        // again from the start.
        openResource("/RES_IMG.bin");
        loadImage(5);
        loadImage(7);
        closeResource();
        openResource("/RES_GEM.bin");
        for(int j = 0; j < 5; j++)
            gemImages[0 + j] = loadGemImage(0 + j);

        for(int j = 0; j < 6; j++)
            gemImages[5 + j] = loadGemImage(5 + j);

        gemImages[16] = loadGemImage(16);
        // Gem 17 is stored in slot 11; reading it after 16 keeps the ascending order the skip
        // logic needs.
        gemImages[11] = loadGemImage(17);
        closeResource();
        textRenderer.reset();
        textRenderer.setArea(0, 0, GameConstants.textAreaWidth, 14);
        textRenderer.layout();
        if(midlet.cheats)
            cheatsEnabled = true;
    }
}
