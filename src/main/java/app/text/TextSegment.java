/*
 * Holds one laid-out line of an HtmlViewer page as a linked list of TextItem runs placed left to
 * right. Each run's x offset is the sum of the widths before it. The constructor takes the line's
 * top from the viewer's content height and opens a run, plus a separate indent run when the viewer
 * has an indent. append adds text to the current run, loadImage gives an image a run of its own,
 * and each new run copies the viewer's current font, colour and link index. used tracks total
 * width and height tracks the tallest item.
 */
package app.text;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;

class TextSegment implements ImageObserver {
    /**
     * Set by loadImage; imageUpdate repaints through its canvas.
     */
    private ScrollPanel panel;
    public int top;
    public int height = 0;
    /**
     * Total width added so far, including the indent.
     */
    public int used = 0;
    public TextItem current;
    /**
     * The indent run, or null when the viewer had no indent.
     */
    public TextItem first = null;
    private TextItem head = null;
    private TextItem tail = null;
    private TextSegment next = null;
    /**
     * Set by imageUpdate on error or abort; loadImage checks it while waiting for the image size.
     */
    private boolean loadFailed = false;
    HtmlViewer source;
    private static String failurePrefix = decode(prepare("\1776\0135f\026=\013;oS?Pr"));

    public TextSegment(HtmlViewer htmlViewer) {
        this.source = htmlViewer;
        this.top = this.source.contentHeight;
        this.current = this.newRun();
        // The indent run carries only the indent width; a new run is opened so that text starts
        // after it.
        if (this.source.indent > 0) {
            this.first = this.current;
            this.first.setStyle(TextItem.STYLE_PLAIN, this.source.indent, this.source.foreground);
            this.used = this.source.indent;
            this.current = this.newRun();
        }
    }

    /**
     * Walks the runs, adding up x offsets, and asks only a run whose span contains x. It returns
     * that run's result, or TextLayout.MISS_NONE if none answers. With widths 10 and 20 and x =
     * 15, the spans are 0-9 and 10-29, so the second run is asked.
     */
    public int findRun(int x, int y) {
        boolean flag = FontSet.enabled;
        int hit = TextLayout.MISS_NONE;
        TextItem textItem = this.head;
        int offset = 0;
        int result;
        while (textItem != null) {
            result = hit;
            if (flag) {
                return result;
            }
            if (result != TextLayout.MISS_NONE) {
                break;
            }
            if (x >= offset && x < offset + textItem.width) {
                hit = textItem.findHit(x, y);
            }
            offset += textItem.width;
            textItem = textItem.getNext();
            if (flag) {
                break;
            }
        }
        result = hit;
        return result;
    }

    /**
     * Passes each run its x offset together with this line's top and height.
     */
    public void paint(Graphics graphics, FontSet fontSet) {
        TextItem textItem = this.head;
        int offset = 0;
        while (textItem != null) {
            textItem.draw(graphics, fontSet, offset, this.top, this.height);
            offset += textItem.width;
            textItem = textItem.getNext();
            if (FontSet.enabled) {
                break;
            }
        }
    }

    public int getUsed() {
        return this.used;
    }

    public int getTop() {
        return this.top;
    }

    public int getBottom() {
        return this.top + this.height;
    }

    /**
     * Returns true when nothing has been added beyond the indent: used minus the indent width is
     * zero or less, or used is zero or less. Returns false once real content exists.
     */
    public boolean isFull() {
        boolean full = true;
        if (this.first != null && this.used - this.first.width <= 0) {
            return full;
        }
        if (this.used <= 0) return full;
        return false;
    }

    /**
     * textHeight can only raise height; the width is added to both used and the current run.
     */
    public void append(String string, int textWidth, int textHeight) {
        this.used += textWidth;
        if (textHeight > this.height) {
            this.height = textHeight;
        }
        this.current.appendText(string, textWidth);
    }

    /**
     * Loads the image through the default Toolkit and asks for its width and height with this as
     * observer. It asks again while a dimension is zero or less and no failure has been reported.
     * On failure it prints a message with the URL and adds nothing. Sizes passed in as positive
     * skip the asking.
     */
    public void loadImage(URL url, int imageWidth, int imageHeight, ScrollPanel scrollPanel) {
        boolean flag = FontSet.enabled;
        Image image = Toolkit.getDefaultToolkit().getImage(url);
        this.panel = scrollPanel;
        this.loadFailed = false;
        // Polls the image size until it is known or loading has failed.
        outer:
        while (true) {
            sizeKnown:
            {
                if (imageWidth <= 0 && !this.loadFailed) {
                    if (imageWidth > 0) {
                        continue;
                    }
                    imageWidth = image.getWidth(this);
                    if (flag) {
                        break sizeKnown;
                    }
                    if (!flag) {
                        continue;
                    }
                }
                while (imageHeight <= 0 && !this.loadFailed) {
                    if (imageHeight <= 0) {
                        imageHeight = image.getHeight(this);
                        if (flag) {
                            break outer;
                        }
                        if (flag) {
                            break;
                        }
                    }
                }
            }
            if (this.loadFailed) {
                System.out.println(failurePrefix.concat(String.valueOf(url)));
                return;
            }
            // Calling resetRun before and after setImage keeps the image out of any text run.
            this.resetRun();
            this.used += imageWidth;
            break;
        }
        if (imageHeight > this.height) {
            this.height = imageHeight;
        }
        this.current.setImage(image, imageWidth, this);
        this.resetRun();
    }

    /**
     * Links the new run after tail; while the list is empty it becomes head.
     */
    private TextItem newRun() {
        TextItem textItem = new TextItem(this.source.currentFont, this.source.foreground, this.source.currentLinkIndex);
        if (this.head == null) {
            this.head = textItem;
            if (FontSet.enabled) {
                this.tail.setNext(textItem);
            }
        } else {
            this.tail.setNext(textItem);
        }
        this.tail = textItem;
        return textItem;
    }

    public void resetRun() {
        this.current = this.newRun();
    }

    public TextSegment getNext() {
        return this.next;
    }

    public void setNext(TextSegment textSegment) {
        this.next = textSegment;
    }

    /**
     * On ABORT or ERROR, sets loadFailed and returns false to stop updates. When ALLBITS arrives,
     * it repaints this segment onto the canvas and returns false, since no more updates are
     * needed. Partial updates return true to keep them coming. It needs panel, which loadImage
     * sets.
     */
    public boolean imageUpdate(Image image, int infoflags, int x, int y, int w, int h) {
        if ((infoflags & ABORT) == 0 && (infoflags & ERROR) == 0) {
            if ((infoflags & ALLBITS) != 0) {
                PageCanvas canvas = this.panel.canvas;
                Graphics graphics = canvas.getGraphics();
                canvas.clipAndTranslate(graphics);
                this.paint(graphics, this.source.fonts);
                graphics.dispose();
                return false;
            }
            return true;
        }
        this.loadFailed = true;
        return false;
    }

    /**
     * For a one-character string, applies an extra XOR before decode; longer strings pass through
     * unchanged.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 3;
        }
        return chars;
    }

    // Undoes the repeating XOR key applied to stored strings.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
