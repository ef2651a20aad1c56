/*
 * Splits a byte array of HTML-like text into tokens, one per call. A token is a tag body between
 * '<' and '>', an entity between '&' and ';' resolved by normalizeToken, or a run of bytes up to
 * whitespace, '&' or '<'. After each nextToken call the caller reads the public flags to learn the
 * token's kind and whether whitespace came before it. setInput must run before the first call, and
 * bytes become chars with the platform default charset.
 */
package app.text;

public class HtmlTokenizer {

    private boolean hasMore = true;
    private int position = 0;
    private int length;
    private byte[] input;
    /**
     * tagPending and entityPending describe the token that nextToken just returned.
     */
    public boolean tagPending = false;
    public boolean entityPending = false;
    public boolean inEscape = false;
    /**
     * Set when a space or tab was skipped before a token.
     */
    public boolean spacePending = false;
    /**
     * Entity names and their replacements, resolved at class load; normalizeToken pairs them by
     * index.
     */
    private static String[] tokenNames = {decode(prepare("=YO")), decode(prepare(" Z")), decode(prepare("k")),
            decode(prepare("q")), decode(prepare(")LV:")), decode(prepare("&CU")), decode(prepare("i")),
            decode(prepare("+Z"))};

    public void setInput(byte[] bytes) {
        this.input = bytes;
        this.length = this.input.length;
        this.hasMore = true;
        this.position = 0;
    }

    /**
     * Returns null at the end of input, and returns a lone '&' as literal text when it ends the
     * input or is followed by a space. For input "<b>x", the first call returns "b" with
     * tagPending set and the second returns "x".
     */
    public String nextToken() {
        // spacePending survives a tag token, so whitespace before a tag still marks the token
        // after it.
        this.spacePending = this.tagPending ? this.spacePending : false;
        this.tagPending = false;
        this.entityPending = false;
        if (this.position < this.length) {
            this.position = this.skipWhitespace(this.input, this.position);
            if (this.position >= this.length) {
                return null;
            }
            byte current = this.input[this.position];
            if (current == 38) {
                if (this.position + 1 == this.length || this.input[this.position + 1] == 32) {
                    ++this.position;
                    return "&";
                }
                this.entityPending = true;
                int start = this.position + 1;
                while (this.position < this.length && this.input[this.position++] != 59) {
                }
                return this.normalizeToken(new String(this.input, start, this.position - 1 - start));
            }
            if (current == 60) {
                this.tagPending = true;
                int start = this.position + 1;
                while (this.position < this.length && this.input[this.position++] != 62) {
                }
                return new String(this.input, start, this.position - 1 - start);
            }
            int start = this.position;
            this.position = this.scanWord(this.input, start);
            return new String(this.input, start, this.position - start);
        }
        // hasMore is cleared only when the call starts at the end of input; the null returned
        // after trailing whitespace leaves it set.
        this.hasMore = false;
        return null;
    }

    // Resolves an entity name to the text it stands for.
    final String normalizeToken(String string) {
        boolean flag = FontSet.enabled;
        resolved:
        {
            if (string.equals(tokenNames[4])) {
                string = " ";
                if (!flag) {
                    break resolved;
                }
            }
            if (string.equals(tokenNames[7])) {
                string = tokenNames[2];
                if (!flag) {
                    break resolved;
                }
            }
            if (string.equals(tokenNames[1])) {
                string = tokenNames[6];
                if (!flag) {
                    break resolved;
                }
            }
            if (string.equals(tokenNames[5])) {
                string = tokenNames[3];
                if (!flag) {
                    break resolved;
                }
            }
            if (string.equals(tokenNames[0])) {
                string = "";
                this.entityPending = true;
                this.inEscape = !this.inEscape;
                if (!flag) {
                    break resolved;
                }
            }
            if (string.charAt(0) == '#') {
                char[] chars = new char[1];
                // "#x41" parses as 0x41 = 65 and gives the char with code 65.
                chars[0] = (char) (string.toLowerCase().startsWith("#x") ? Integer.parseInt(string.substring(2), 16)
                        : Integer.valueOf(string.substring(1)).intValue());
                string = new String(chars);
                if (flag) {
                    string = " ";
                }
            } else {
                string = " ";
            }
        }
        return string;
    }

    /**
     * Moves past spaces, tabs, CR and LF, and returns the first other index or bytes.length. Only
     * a space or tab sets spacePending, so a bare line break does not mark a gap.
     */
    final int skipWhitespace(byte[] bytes, int index) {
        boolean flag = FontSet.enabled;
        int result;
        while (index < bytes.length) {
            byte current = bytes[index];
            result = current;
            if (flag) {
                return result;
            }
            if (result != 32 && current != 10 && current != 13 && current != 9) {
                break;
            }
            index++;
            if (current != 32 && current != 9) {
                continue;
            }
            this.spacePending = true;
            if (flag) {
                break;
            }
        }
        result = index;
        return result;
    }

    /**
     * Returns the index of the first space, tab, CR, LF, '&' or '<' at or after index, or
     * bytes.length, so a word ends where an entity or tag begins.
     */
    final int scanWord(byte[] bytes, int index) {
        boolean flag = FontSet.enabled;
        int result;
        while (index < bytes.length) {
            byte current = bytes[index];
            result = current;
            if (flag) {
                return result;
            }
            if (result == 32 || current == 10 || current == 9 || current == 13 || current == 38 || current == 60) {
                break;
            }
            index++;
            if (flag) {
                break;
            }
        }
        result = index;
        return result;
    }

    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x10;
        }
        return chars;
    }

    // Undoes the repeating XOR key applied to stored strings.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
