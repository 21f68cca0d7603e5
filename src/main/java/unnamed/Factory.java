package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Images, the text table, the theme and text layout with the current font.
 */
public final class Factory {

    private static final Hashtable texts = new Hashtable();
    private static int mode;
    private static Painter painter;
    static Screen font;

    private Factory() {
    }

    public static Image createImage(int width, int height) {
        return new Image(javax.microedition.lcdui.Image.createImage(width, height));
    }

    /** Reads the text table: one text a line, its id, a space, then the text. */
    public static void loadHeader(byte[] data) throws UnsupportedEncodingException {
        String table = new String(data, "UTF-8");
        int start = 0;
        while (start < table.length()) {
            int end = table.indexOf('\n', start);
            if (end < 0) {
                end = table.length();
            }
            // A line with no space, or starting with one, is skipped. "12 Hello" maps 12 to
            // "Hello". A non-numeric id throws NumberFormatException.
            int space = table.indexOf(' ', start);
            if (space > start && space < end) {
                texts.put(Integer.valueOf(table.substring(start, space)), table.substring(space + 1, end));
            }
            // A "\r\n" ending leaves the '\r' in the text.
            start = end + 1;
        }
    }

    /** Fills source with the text of id, or makes a new one when source is null. */
    public static ItemSource createText(int id, ItemSource source) {
        String text = (String) texts.get(new Integer(id));
        // An unknown id gives an empty text.
        if (text == null) {
            text = "";
        }
        if (source == null) {
            return new ItemSource(text);
        }
        source.text.setLength(0);
        source.text.append(text);
        return source;
    }

    public static void setMode(int value) {
        mode = value;
    }

    public static int themeIndex() {
        return mode;
    }

    public static void setPainter(Painter value) {
        painter = value;
    }

    public static int getItemHeight() {
        // One pixel between lines.
        return font.getHeight() + 1;
    }

    /**
     * Wraps the text at spaces to the width; '|' and a new line break a line. lines[0] gets the
     * line count, then each line k from 1 has its start and end index at 2k - 1 and 2k.
     */
    public static void measureItems(ItemSource source, short[] lines, int width, int limit) {
        String s = source.toString();
        int count = 0;
        int start = 0;
        // At most limit lines, so lines needs 2 * limit + 1 entries.
        while (count < limit) {
            int end = start;
            int space = -1;
            int lineWidth = 0;
            while (end < s.length()) {
                char c = s.charAt(end);
                if (c == '|' || c == '\n') {
                    break;
                }
                int charWidth = font.charWidth(c);
                // end > start keeps at least one character on a line, so a character wider than
                // width still moves on.
                if (lineWidth + charWidth > width && end > start) {
                    // Breaks at the last space after start, else in mid-word.
                    if (space > start) {
                        end = space;
                    }
                    break;
                }
                if (c == ' ') {
                    space = end;
                }
                lineWidth += charWidth;
                end++;
            }
            lines[2 * count + 1] = (short) start;
            lines[2 * count + 2] = (short) end;
            count++;
            if (end >= s.length()) {
                break;
            }
            char c = s.charAt(end);
            // Only one separator is skipped; a second space begins the next line.
            start = c == ' ' || c == '|' || c == '\n' ? end + 1 : end;
        }
        lines[0] = (short) count;
    }

    /** Draws count lines from line top; align 1 centres them on x, 8 ends them at x. */
    public static void drawItems(ItemSource source, short[] lines, int top, int count, int x, int y, int align) {
        String s = source.toString();
        for (int k = 0; k < count; k++) {
            // Lines count from 1, so top must be at least 1. Top 1 reads indices 1 and 2.
            int start = lines[2 * (top + k) - 1];
            int end = lines[2 * (top + k)];
            int lineX = x;
            if (align == 1) {
                lineX -= font.stringWidth(s, start, end) >> 1;
            } else if (align == 8) {
                lineX -= font.stringWidth(s, start, end);
            }
            font.drawChars(painter, s, start, end, lineX, y + k * getItemHeight());
        }
    }
}
