/*
 * Intro screen on a 176-pixel-wide canvas. reset loads three images while the shared loading
 * screen shows progress, then places the man image just off the left edge and the woman image just
 * off the right edge. Each paint in state 1 slides both images inward. State 2 freezes them and
 * blinks a prompt, and the select key or 5 opens MenuScreen. state and tickCount come from
 * Drawable.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * States: 0 shows the loading screen, 1 slides the two images in, and 2 waits for a key.
 */
public final class CharacterSelectScreen extends Drawable
{
	private Image bgImage;
	private Image manImage;
	private Image womanImage;
	private int manX;
	private int womanX;
	private int manWidth;
	private int womanWidth;
	
	public final void paint(Graphics g)
	{
		switch (state)
		{
			case 0 :
				Drawable.loadingScreen.paint(g);
				return;
			case 1 :
				// The anchors are MIDP Graphics flags: 3 is HCENTER|VCENTER, 36 is BOTTOM|LEFT and
				// 40 is BOTTOM|RIGHT.
				g.drawImage(bgImage, 88, 104, 3);
				g.drawImage(manImage, manX, 208, 36);
				g.drawImage(womanImage, womanX, 208, 40);
				
				// Each frame moves an image by a fifth of its width, so it arrives in five frames,
				// or six when the width is not a multiple of 5. The clamp then snaps it to the
				// edge.
				manX += manWidth / 5;
				if (manX >= 0)
				{
					manX = 0;
					setState(2);
				}
				womanX -= womanWidth / 5;
				if (womanX <= 176)
				{
					womanX = 176;
					setState(2);
				}
				break;
			case 2 :
				g.drawImage(bgImage, 88, 104, 3);
				g.drawImage(manImage, manX, 208, 36);
				g.drawImage(womanImage, womanX, 208, 40);
				g.setColor(0xffffff);
				// Blinks the prompt: it is drawn while tickCount / 6 is odd.
				if (tickCount / 6 % 2 > 0)
				{
					// 17 is TOP|HCENTER, which centres the text at x = 88.
					g.drawString("按中键继续", 88, 168, 17);
				}
				break;
		}
	}
	
	final boolean handleKey(int key)
	{
		switch (state)
		{
			case 0 :
				Drawable.loadingScreen.resetForNextTip();
				break;
			case 1 :
				// During the slide-in, only key code -7 skips to the menu.
				if (key == -7)
				{
					MenuScreen menuScreen = new MenuScreen();
					GameCanvas.instance.setScreen(menuScreen);
				}
				break;
			case 2 :
				if (key == -5 || key == Canvas.KEY_NUM5)
				{
					MenuScreen menuScreen = new MenuScreen();
					GameCanvas.instance.setScreen(menuScreen);
				}
				break;
		}
		// Every key is reported as consumed, in all states.
		return true;
	}
	
	public final void update()
	{
	}
	
	public final void reset()
	{
		try
		{
			Drawable.loadingScreen.setTargetProgress(0);
			Drawable.loadingScreen.ready = true;
			// serviceRepaints forces the loading screen onto the display before the blocking image
			// loads below.
			GameCanvas.instance.repaint();
			GameCanvas.instance.serviceRepaints();
			
			manImage = Gfx.createImage("/menu_man.png");
			womanImage = Gfx.createImage("/menu_woman.png");
			bgImage = Gfx.createImage("/menu_bg.png");
			Drawable.loadingScreen.setTargetProgress(50);
			
			manWidth = manImage.getWidth();
			womanWidth = womanImage.getWidth();
			// Starts each image fully off screen: the left-anchored man ends at 0 and the
			// right-anchored woman ends at 176.
			manX = 0 - manWidth;
			womanX = 176 + womanWidth;
			Drawable.loadingScreen.setTargetProgress(100);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Reached even when loading failed, so the screen always moves to state 1.
		setState(1);
	}
	
	public final void release()
	{
		womanImage = null;
		bgImage = null;
		manImage = null;
	}
	
	private void setState(int status)
	{
		switch (status)
		{
			case 1 :
				// Only the change to state 1 starts the splash music.
				MusicPlayer.getInstance().play("splash.mid");
				break;
			default :
				break;
		}
		
		state = status;
	}
	
	final boolean handlePointer(int x, int y)
	{
		return true;
	}
}
