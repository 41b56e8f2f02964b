package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sound volume prompt and logo screen
public final class SoundSettingScreen extends Drawable implements Callback, Runnable {
    private Image logoImage;
    private Image soundIcon;
    private String confirmText; // Softkey label

    public SoundSettingScreen() {
        this.confirmText = "";
    }

    // Load the loading screen, initialize text
    public final void run() {
        // confirmText is filled only after the loading screen exists, and confirming waits for
        // that screen.
        if (Drawable.loadingScreen == null) {
            Drawable.loadingScreen = new LoadingScreen();
        }
        this.confirmText = "确定";
    }

    // Render based on current state
    public final void paint(Graphics g) {
        // state 0 draws nothing, 1 draws the volume prompt and 2 draws the logo. reset sets 2.
        switch (state) {
            case 0:
                return;
            case 1:
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 208);
                int barX = 71;
                // Five bars sit 7 px apart from x 71 on a baseline at y 130. Heights are i*5,
                // giving 0, 5, 10, 15 and 20, with the zero height raised to 3. A bar is filled
                // when volume > i.
                for (int i = 0; i < 5; barX += 7, ++i) {
                    g.setColor(0x296DFF);
                    int barH = i * 25 / 5;
                    if (barH == 0) {
                        barH = 3;
                    }
                    int barY = 130 - barH;
                    if (MusicPlayer.getInstance().volume > i) {
                        g.fillRoundRect(barX, barY, 5, barH + 1, 2, 2);
                    } else {
                        g.drawRoundRect(barX, barY, 5, barH, 2, 2);
                    }
                }
                // The icon image holds two halves. The right half is drawn over the left only at
                // volume 0.
                int halfWidth = soundIcon.getWidth() / 2;
                int icoHeight = soundIcon.getHeight();
                Gfx.drawImageClipped(g, 66, 130, soundIcon, 0, 0,
                        halfWidth, icoHeight, 40);
                // Mute icon
                if (MusicPlayer.getInstance().volume == 0) {
                    Gfx.drawImageClipped(g, 66, 130, soundIcon, halfWidth, 0,
                            halfWidth, icoHeight, 40);
                }
                g.setColor(0x296DFF);
                g.drawString("请按左右键调节音量", 88, icoHeight + 130, 17);
                g.setColor(0xFFFFFF);
                g.drawString("是否开启声音？", 88, 78, 17);
                g.drawString(this.confirmText, 0, '\u00d0', 36);
                break;
            case 2:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 208);
                if (logoImage != null) {
                    g.drawImage(logoImage, 88, 104,
                            Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;
        }
    }

    // Left/right adjust the volume, the confirm keys move on
    final boolean handleKey(int keyCode) {
        switch (state) {
            case 1:
                switch (keyCode) {
                    case -4: // right key: unmute / increase
                        int vol = MusicPlayer.getInstance().volume;
                        // Raising the volume from mute starts "splash.mid" playback at volume 1
                        // instead of only setting the volume.
                        if (vol == 0) {
                            MusicPlayer.getInstance().playWithVolume(
                                    "splash.mid", vol + 1);
                        } else {
                            MusicPlayer.getInstance().setVolume(vol + 1);
                        }
                        break;
                    case -3: // left key: decrease volume
                        MusicPlayer.getInstance().setVolume(
                                MusicPlayer.getInstance().volume - 1);
                        break;
                    case -5: // confirm
                    case -6: // confirm
                        if (Drawable.loadingScreen != null) {
                            Drawable d = new CharacterSelectScreen();
                            GameCanvas.instance.setScreen(d);
                        }
                        break;
                }
                break;
        }
        return true;
    }

    // Leave the logo screen for the volume prompt once the counter passes 20
    public final void update() {
        switch (state) {
            case 2:
                // The logo screen is left once tickCount exceeds 20.
                if (this.tickCount > 20) {
                    this.state = 1;
                }
                break;
        }
    }

    // Load resources and initialize the loading screen
    public final void reset() {
        // If any load throws, state is not set to 2, so the logo state is never entered.
        try {
            this.logoImage = Gfx.createImage("/logo1.png");
            this.soundIcon = Gfx.createImage("/sound_icon.png");
            // run is called directly here, which creates the loading screen and sets the softkey
            // label.
            this.run();
            this.state = 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Release resources and stop music
    public final void release() {
        this.soundIcon = null;
        this.logoImage = null;
        MusicPlayer.getInstance().stop();
    }

    // Touch event handler
    final boolean handlePointer(int x, int y) {
        return true;
    }

    /**
     * Only "/UI_KeySetting.anu" maps to an image: index 0 gives the key-setting PNG and index 1
     * the popup PNG. Anything else yields null.
     */
    private static String toKeySettingPng(String path, int index) {
        String pngPath = null;
        if (path.equals("/UI_KeySetting.anu")) {
            switch (index) {
                case 0:
                    pngPath = "/UI_KeySetting.png";
                    break;
                case 1:
                    pngPath = "/UI_PopUp.png";
                    break;
            }
        }

        return pngPath;
    }

    public final Image[] loadImages(String path, int index, int frame) {
        String pngPath = toKeySettingPng(path, index);
        return SpriteLoader.loadImages(pngPath);
    }

    public final Image[] loadImageGrid(String path, int index, int cropX,
                                           int cropY, int cropW, int cropH, int flip) {
        String pngPath = toKeySettingPng(path, index);
        return SpriteLoader.cropImages(pngPath, cropX, cropY, cropW, cropH);
    }
}
