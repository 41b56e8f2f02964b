/*
 * Dialog box that pages speaker text and shows a portrait. addEntry wraps each entry and cuts it
 * into pages of as many lines as fit the box, adding one title, page text and icon per page to
 * three parallel lists. paint draws the current page: the box slides in from the left, the text
 * appears one character per frame, and the portrait is revealed downward. onKey with key code -5
 * first completes the page, then moves to the next one. wrappedLines is only set in paint, so
 * paint must run before onKey or isFinished can act.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollText {

    /**
     * titles, lines and icons are parallel lists indexed by index, with one element per page.
     */
    private ObjectList titles;
    private ObjectList lines;
    private ObjectList icons;
    /**
     * Total number of pages added.
     */
    private int count;
    private int index;
    /**
     * Slide-in distance of the box: 0 at the start of a page, 176 once fully in.
     */
    private int offsetX;
    private int imageScrollX;
    /**
     * Number of portrait rows drawn so far.
     */
    private int imageScrollY;
    private int boxHeight;
    /**
     * lineIndex and charIndex form the typing cursor: the line being typed and the number of its
     * characters shown.
     */
    private int lineIndex;
    private int charIndex;
    /**
     * Page text that wrappedLines was last built from; paint wraps again only when the page text
     * changes.
     */
    private String lastText;
    private String[] wrappedLines = null;
    private int lineLength;
    private int margin;
    private int frameCounter;
    private Font font;

    public ScrollText()
    {
        this.titles = new ObjectList();

        this.lines = new ObjectList();

        this.icons = new ObjectList();

        this.count = 0;

        this.boxHeight = 76;

        this.lastText = "";

        this.margin = 2;

        this.font = UiFont.font;

        this.count = 0;
    }

    public final void addEntry(String name, String readableText, Image icon)
    {
        // The ellipsis is replaced before wrapping, so line widths are measured on the replaced
        // text.
        readableText = Gfx.replaceAll(readableText, "…", "。。");

        // With margin 2, this is 176 - 4 - 24 = 148 pixels. paint wraps at the same width.
        int StringWidth = 176 - (this.margin << 1) - 24;
        // Lines per page: with a 16-pixel font, (76 - 10) / 16 = 4.
        int height = (this.boxHeight - 10) / this.font.getHeight();

        String[] wrappedLines = wrapText(readableText, StringWidth);

        // One page for each group of height lines. For example, 10 wrapped lines at 4 per page
        // give pages of 4, 4 and 2 lines.
        String[] lines = new String[Gfx.ceilDiv(wrappedLines.length, height)];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "";
            for (int j = i * height; (j < i * height + height) && (j < wrappedLines.length); j++) {
                // Lines are joined with line breaks, so paint's wrap at the same width gives them
                // back as they were.
                lines[i] = (j > i * height ? lines[i] + "\n" : lines[i]) + wrappedLines[j];
            }
        }

        for (String line : lines) {
            this.count += 1;
            this.titles.add(name);
            this.lines.add(line);

            // icon is reassigned, so a missing icon is loaded once and that image is shared by
            // every page of this entry.
            if (icon == null) {
                icon = Gfx.createImage("/alpha_dot.png");
            }
            this.icons.add(icon);
        }
    }

    public final void paint(Graphics paramGraphics)
    {
        this.frameCounter += 1;
        int width = 176 - (this.margin << 1); // 176 - 2*margin
        int height = this.boxHeight;
        int darkBlue = 4272681;

        // With margin 2, left is -174, so the box starts off-screen; offsetX 176 brings it to x =
        // 2.
        int left = this.margin - 176;

        // Box top: 208 - 76 - 15 = 117.
        int top = 208 - height - 15;
        int stepX = ((Image)this.icons.get(this.index)).getWidth() / 15;
        int unitY = ((Image)this.icons.get(this.index)).getHeight() / 7;
        // The portrait grows by 3/7 of its height per frame. For a 70-pixel image, unitY is 10 and
        // stepY is 30, so it shows 30, 60, then 70 rows.
        int stepY = unitY * 3;

        // Only the top imageScrollY rows of the portrait are drawn, which gives the downward
        // reveal.
        Gfx.drawImageClipped(paramGraphics, 176, top, (Image)this.icons.get(this.index), 0, 0, ((Image)this.icons.get(this.index)).getWidth(), this.imageScrollY, 40);

        if (this.imageScrollX < ((Image)this.icons.get(this.index)).getWidth()) {
            if (((Image)this.icons.get(this.index)).getWidth() - this.imageScrollX > stepX)
                this.imageScrollX += stepX;
            else {
                this.imageScrollX += (((Image)this.icons.get(this.index)).getWidth() - this.imageScrollX);
            }
        }
        if (this.imageScrollY < ((Image)this.icons.get(this.index)).getHeight()) {
            if (((Image)this.icons.get(this.index)).getHeight() - this.imageScrollY > stepY)
                this.imageScrollY += stepY;
            else {
                this.imageScrollY += (((Image)this.icons.get(this.index)).getHeight() - this.imageScrollY);
            }
        }
        paramGraphics.setFont(this.font);

        paramGraphics.setColor(darkBlue);
        // Four copies shifted by one pixel, drawn in dark blue, outline the white title drawn
        // after them. The x position includes offsetX, so the title slides with the box.
        paramGraphics.drawString(this.titles.get(this.index).toString() + ":", this.offsetX + this.margin + 10 - 176 + 1, top - 5, 36);
        paramGraphics.drawString(this.titles.get(this.index).toString() + ":", this.offsetX + this.margin + 10 - 176, top + 1 - 5, 36);
        paramGraphics.drawString(this.titles.get(this.index).toString() + ":", this.offsetX + this.margin + 10 - 176 - 1, top - 5, 36);
        paramGraphics.drawString(this.titles.get(this.index).toString() + ":", this.offsetX + this.margin + 10 - 176, top - 1 - 5, 36);

        paramGraphics.setColor(16777215);
        paramGraphics.drawString(this.titles.get(this.index).toString() + ":", this.offsetX + this.margin + 10 - 176, top - 5, 36);
        paramGraphics.setColor(5061169);

        // Outer frame in the darker colour; the white lines below trace it one pixel inside.
        paramGraphics.drawLine(left + this.offsetX, top, left + width + this.offsetX, top);
        paramGraphics.drawLine(left + this.offsetX, top + height, left + this.offsetX + width, top + height);
        paramGraphics.drawLine(left + this.offsetX, top, left + this.offsetX, top + height);
        paramGraphics.drawLine(left + width + this.offsetX, top, left + width + this.offsetX, top + height);

        paramGraphics.setColor(16777215);
        paramGraphics.drawLine(left + 1 + this.offsetX, top + 1, left - 1 + width + this.offsetX, top + 1);
        paramGraphics.drawLine(left + 1 + this.offsetX, top - 1 + height, left - 1 + this.offsetX + width, top - 1 + height);
        paramGraphics.drawLine(left + 1 + this.offsetX, top + 1, left + 1 + this.offsetX, top - 1 + height);
        paramGraphics.drawLine(left - 1 + width + this.offsetX, top + 1, left - 1 + width + this.offsetX, top - 1 + height);

        // Wraps at the same width as addEntry, so the page comes back as the lines it was built
        // from.
        if (!this.lastText.equals(this.lines.get(this.index).toString()))
        {
            this.wrappedLines = wrapText(this.lines.get(this.index).toString(), 176 - (this.margin << 1) - 24);
            this.lastText = this.lines.get(this.index).toString();
        }

        // Shows one more character each frame. When a line is complete, the next frame moves to
        // the next line, so a 5-character line takes 6 frames. This runs before the slide-in
        // return, so typing also goes on while the box moves.
        if (this.lineIndex < this.wrappedLines.length) {
            this.lineLength = this.wrappedLines[this.lineIndex].length();
            if (this.charIndex < this.lineLength) {
                this.charIndex += 1;
            } else {
                this.lineIndex += 1;
                this.charIndex = 0;
            }
        }

        // the box slides in before the text is drawn
        if (this.offsetX < 176) {
            // offsetX goes 44, 88, 132, 176, so text is drawn from the fifth frame of a page
            // onward.
            this.offsetX += 44;
            return;
        }

        // dark blue outline around the white text
        int textX = this.margin + 12;
        // With margin 2 and top 117, the text starts at (14, 125).
        int textY = top - this.margin + 10;
        paramGraphics.setColor(darkBlue);
        // Copies at 1 and 2 pixels in each direction make the outline two pixels thick.
        drawLines(paramGraphics, textX + 2, textY);
        drawLines(paramGraphics, textX, textY + 2);
        drawLines(paramGraphics, textX - 2, textY);
        drawLines(paramGraphics, textX, textY - 2);
        drawLines(paramGraphics, textX + 1, textY);
        drawLines(paramGraphics, textX, textY + 1);
        drawLines(paramGraphics, textX - 1, textY);
        drawLines(paramGraphics, textX, textY - 1);

        paramGraphics.setColor(16777215);
        drawLines(paramGraphics, textX, textY);
    }

    public final boolean onKey(int paramInt)
    {
        // Needs wrappedLines from an earlier paint. Presses after the last page is complete change
        // nothing, and every call returns true.
        if ((paramInt == -5) && (!isFinished())) {
            boolean bool = this.lineIndex >= this.wrappedLines.length;

            // First press while the page is still typing moves the cursor to the last line of the
            // page.
            if (!bool) {
                this.lineIndex = (this.wrappedLines.length - 1);
                this.charIndex = this.lineLength;
            } else {
                // A press on a complete page moves to the next page and restarts typing and the
                // slide-in.
                this.index += 1;
                this.lineIndex = 0;
                this.offsetX = 0;
                this.charIndex = 0;

                // The portrait reveal restarts only when the speaker title changes, so pages from
                // the same entry keep the portrait fully shown.
                if ((this.index > 0) && (!this.titles.get(this.index).toString().equals(this.titles.get(this.index - 1).toString()))) {
                    this.imageScrollX = 0;
                    this.imageScrollY = 0;
                }
            }

            return true;
        }
        return true;
    }

    public final boolean isFinished()
    {
        // false until paint has wrapped a page. With no entries, count - 1 is -1 and never equals
        // index.
        if (this.wrappedLines == null) {
            return false;
        }

        if (this.count - 1 == this.index) {
            boolean bool = this.lineIndex >= this.wrappedLines.length;
            return bool;
        }

        return false;
    }

    /**
     * Lines above the typing line are drawn whole, the typing line is drawn up to charIndex, and
     * lines after it are not drawn. Lines are one font height apart, with anchor TOP|LEFT.
     */
    private void drawLines(Graphics paramGraphics, int paramInt1, int paramInt2)
    {
        int j = this.font.getHeight();

        paramGraphics.setFont(this.font);

        for (int k = 0; k < this.wrappedLines.length; k++)
        {
            if (k <= this.lineIndex)
                if (this.lineIndex > k) {
                    paramGraphics.drawString(this.wrappedLines[k], paramInt1, paramInt2 + j * k, 20);
                }
                else {
                    // Guards substring against a charIndex larger than this line's length.
                    if (this.charIndex <= this.wrappedLines[k].length())
                        paramGraphics.drawString(this.wrappedLines[k].substring(0, this.charIndex), paramInt1, paramInt2 + j * k, 20);
                }
        }
    }

    // Splits the text into lines no wider than paramInt, also breaking at '\n'.
    private String[] wrapText(String paramString, int paramInt)
    {
        // k marks where the current line starts, and j grows one character at a time while i holds
        // the measured width of k..j.
        Vector localVector = new Vector();

        int i = 0;
        int j = 0;
        int k = 0;

        boolean bool = false;

        while (j <= paramString.length())
        {
            i = this.font.stringWidth(paramString.substring(k, j));

            // Once k..j is too wide, j steps back one character, so the line ends before the
            // character that overflowed. The j++ below then measures that character again as the
            // start of the next line.
            if (i > paramInt)
            {
                j--;
            }

            if (j < paramString.length())
            {
                // A newline ends the line at j, and k++ skips the newline itself.
                bool = paramString.substring(j, j + 1).equals("\n");
            }

            if ((i >= paramInt) || (bool)) {
                localVector.addElement(paramString.substring(k, j));
                k = j;
            }

            if (bool) {
                k++;
            }
            j++;
        }

        // After the loop j is length + 1, so this takes k up to the end of the text, and only when
        // that tail is not empty.
        if ((i < paramInt) && (j > k + 1))
        {
            localVector.addElement(paramString.substring(k, j - 1));
        }

        String[] arrayOfString = new String[localVector.size()];
        localVector.copyInto(arrayOfString);
        return arrayOfString;
    }
}
