/*
 * Decodes form-style URL escapes: '+' becomes a space, '%' followed by two hex digits becomes that
 * character code, and every other character is copied. The decoded text is then turned into bytes
 * in the charset named by charsetName and back again with the platform default, and is left
 * unchanged if that charset is unsupported. A nonzero ImagePanel.guardFlag skips decoding and
 * passes the input on to the charset step.
 */
package app.util;

import java.io.UnsupportedEncodingException;

public class UrlDecoder
{
	private static String charsetName = xorToString(toXorChars("8F\000/PI v/Y"));

	public static String decode(String url)
	{
		int altFlag = ImagePanel.guardFlag;
		StringBuffer buffer = new StringBuffer();
		String result;

		decoding:
		{
			for(int i = 0; i < url.length(); ++i)
			{
				if(altFlag != 0)
				{
					result = url;
					break decoding;
				}

				switch(url.charAt(i))
				{
					case '+':
						buffer.append(' ');

						if(altFlag != 0)
						{
							break;
						}
						continue;

					case '%':
						try
						{
							// Each escape yields one char from its two hex digits, e.g. "%41"
							// gives 'A'; a bad or truncated escape such as "%4" raises
							// IllegalArgumentException.
							buffer.append((char)Integer.parseInt(url.substring(i + 1, i + 3), 16));
						}
						catch(NumberFormatException | StringIndexOutOfBoundsException e)
						{
							throw new IllegalArgumentException();
						}

						// Skips the two hex digits that were just consumed.
						i += 2;

						if(altFlag != 0)
						{
							break;
						}
						continue;

					default:
						buffer.append(url.charAt(i));

						if(altFlag != 0)
						{
							break;
						}
						continue;
				}
			}

			result = buffer.toString();
		}

		try
		{
			byte[] bytes = result.getBytes(charsetName);
			// new String(bytes) uses the platform default charset, so the text only comes back
			// unchanged when both charsets encode these characters the same way.
			result = new String(bytes);
		}
		catch(UnsupportedEncodingException ex)
		{
		}

		return result;
	}

	/**
	 * Returns the string's characters and changes the first one only when the string has a single
	 * character.
	 */
	private static char[] toXorChars(String string)
	{
		char brackets[] = string.toCharArray();

		if(brackets.length < 2)
			brackets[0] ^= 104;

		return brackets;
	}

	/**
	 * XORs each character in place with a key chosen by its position mod 5 and returns the
	 * interned String.
	 */
	private static String xorToString(char[] brackets)
	{	
		for(int count = 0, total = brackets.length; count < total; count++)
		{
			switch (count % 5)
			{
				case 0: brackets[count] ^= 113; break;
				case 1: brackets[count] ^= 21; break;
				case 2: brackets[count] ^= 79; break;
				case 3: brackets[count] ^= 2; break;
				default: brackets[count] ^= 104;
			}
		}

		return new String(brackets).intern();
	}
}
