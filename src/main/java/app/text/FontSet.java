/*
 * Builds a table of 28 AWT fonts in one family, four styles by seven point sizes, and does index
 * arithmetic over it. An index is styleIndex * 7 + sizeIndex. withStyle and withSize change one
 * part of an index while keeping the other, and getFont looks up the result.
 */
package app.text;

import java.awt.Font;

public class FontSet {

    private Font[] fonts;
    public static final int STYLE_BOLD = 0;
    public static final int STYLE_ITALIC = 1;
    public static final int STYLE_UNDERLINE = 2;
    public static final int STYLE_STRIKE = 3;
    /**
     * fonts holds STYLE_COUNT * SIZES_PER_STYLE entries, and all the index arithmetic depends on
     * these two values.
     */
    static final int STYLE_COUNT = 4;
    static final int SIZES_PER_STYLE = 7;
    public static boolean enabled;
    private static String fontName = decode(prepare("@^a\005PvMf\020"));

    /**
     * Fills the table in style-major order: indices 0-6 are plain at 8 to 48 points, 7-13 bold,
     * 14-20 italic, 21-27 bold italic. When enabled is set, only fonts[0] is filled before
     * returning.
     */
    public FontSet() {
        boolean flag = enabled;
        int[] styles = {Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC};
        int[] sizes = {8, 14, 18, 24, 28, 36, 48};
        String name = fontName;
        fonts = new Font[28];
        int fontIndex = 0;
        int styleIndex = 0;
        while (styleIndex < STYLE_COUNT) {
            int sizeIndex = 0;
            while (true) {
                if (sizeIndex < SIZES_PER_STYLE) {
                    fonts[fontIndex] = new Font(name, styles[styleIndex], sizes[sizeIndex]);
                    sizeIndex++;
                    fontIndex++;
                    if (flag) {
                        break;
                    }
                    if (!flag) {
                        continue;
                    }
                }
                styleIndex++;
                break;
            }
            if (flag) {
                return;
            }
        }
    }

    /**
     * n must be 0-27, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public Font getFont(int n) {
        return this.fonts[n];
    }

    public static int getSizeIndex(int n) {
        return n % SIZES_PER_STYLE;
    }

    public static int getStyleIndex(int n) {
        // The % STYLE_COUNT wraps indices above 27 back into 0-3.
        return n / SIZES_PER_STYLE % STYLE_COUNT;
    }

    /**
     * ORs the requested style index into the current one, so styles accumulate. Bold (1) applied
     * to index 16 (style 2, size 2) gives (1|2)*7+2 = 23, bold italic at 18 points. An
     * out-of-range style returns index unchanged.
     */
    public static int withStyle(int index, int style) {
        if (style >= 0 && style < STYLE_COUNT) {
            return (style | FontSet.getStyleIndex(index)) * SIZES_PER_STYLE + FontSet.getSizeIndex(index);
        }
        return index;
    }

    /**
     * Replaces only the size: withSize(16, 0) = 2*7+0 = 14, italic at 8 points.
     */
    public static int withSize(int index, int size) {
        if (size >= 0 && size < SIZES_PER_STYLE) {
            return FontSet.getStyleIndex(index) * SIZES_PER_STYLE + size;
        }
        return index;
    }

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
                    key = 19;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 118;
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
