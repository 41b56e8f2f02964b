/*
 * Builds payment request strings from a UTF-8 resource of "key:value" lines. readConfigText loads
 * the text, findConfigValue pulls one entry, and rotateCode turns it into a usable value. When an
 * entry holds several ';'-separated choices, the current time modulo the choice count selects one,
 * and the same index is used for the matching destination and description lists. The chosen code
 * is then split at its first '|', and ids or an encoded channel id are inserted there.
 * buildSmsCode chooses between two configured channels, and each builder returns a String array
 * whose slot order callers rely on.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Utility class for billing code generation and management
 */
public final class BillingCodes
{

	public static String[] buildFreeCode(String gameId, String product, String uid, String itemId, String additionParams)
	{
		try
		{
			// Any failure in this block is reported as the same IllegalArgumentException: a
			// missing key gives a null value that rotateCode cannot handle, or a code without '|'
			// makes substring(0, -1) throw.
			String configText = readConfigText();
			String smsCode = findConfigValue(configText, "DJFreeCode");
			String originalUrl = findConfigValue(configText, "DJFreeDest");
			
			smsCode = rotateCode(smsCode);
			originalUrl = rotateCode(originalUrl);
			
			// A ';' in the first position does not count, so only a value with text before its
			// first ';' is treated as a list.
			if (smsCode.indexOf(';') > 0)
			{
				String[] smsCodes = splitString(smsCode, ";");
				String[] originalUrls = splitString(originalUrl, ";");
				
				long timestamp = System.currentTimeMillis();
				// The DJFreeDest list must have at least as many entries as the code list, or
				// indexing throws. For example, a time of 1000 ms with 3 codes gives index 1.
				int index = (int)(timestamp % smsCodes.length);
				smsCode = smsCodes[index];
				originalUrl = originalUrls[index];
			}
			
			int separatorIndex = smsCode.indexOf('|');
			// For code "AB|CD", ids "1", "2", "3", "4" and params "x", the result is "AB1234CD-x".
			String payUrl = smsCode.substring(0, separatorIndex) + gameId + product + uid + itemId + smsCode.substring(separatorIndex + 1) + "-" + additionParams;
			
			String[] result = new String[] { originalUrl, payUrl };
			return result;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("未找到免费代码！");
		}
	}
	
	public static String[] buildSmsCode(String gameId, String product, String uid, String itemId)
	{
		try
		{
			String configText = readConfigText();
			String smsCode1 = findConfigValue(configText, "DJSMSCode1");
			String smsCode2 = findConfigValue(configText, "DJSMSCode2");
			
			// This exception is not an IOException, so it leaves the method directly with its own
			// message.
			if ((smsCode1 == null || smsCode1.length() == 0) && (smsCode2 == null || smsCode2.length() == 0))
			{
				throw new IllegalArgumentException("必须提供至少一个收费代码！");
			}
			
			// && binds tighter than ||. Channel 2 is used when it is set and the time modulo 10 is
			// 0 to 6 (7 chances in 10), or whenever channel 1 is empty.
			if (smsCode2 != null && smsCode2.length() > 0 && System.currentTimeMillis() % 10 < 7 || smsCode1 == null || smsCode1.length() == 0)
			{
				smsCode2 = rotateCode(smsCode2);
				String originalUrl = findConfigValue(configText, "DJSMSDest2");
				originalUrl = rotateCode(originalUrl);
				String description = findConfigValue(configText, "DJSMSDesc2");
				String shortCode = findConfigValue(configText, "DJSMSShortCode2");
				
				// judge shortcode
				boolean isShortCode = "1".equals(shortCode);
				
				if (smsCode2.indexOf(';') > 0)
				{
					String[] smsCodes = splitString(smsCode2, ";");
					String[] originalUrls = splitString(originalUrl, ";");
					String[] descriptions = splitString(description, ";");
					
					long timestamp = System.currentTimeMillis();
					int index = (int)(timestamp % smsCodes.length);
					
					// When a ';'-separated short-code list is present, the flag at the chosen
					// index replaces the single-value check above.
					if (shortCode != null && shortCode.length() > 0)
					{
						isShortCode = "1".equals(splitString(shortCode, ";")[index]);
					}
					
					smsCode2 = smsCodes[index];
					originalUrl = originalUrls[index];
					description = descriptions[index];
				}
				
				// A destination starting with 'X' or 'x' marks a direct entry. Only the text
				// before '|' is sent, and the marker letter is cut from the returned destination.
				boolean isDirect = originalUrl.toUpperCase().startsWith("X");
				
				int separatorIndex = smsCode2.indexOf('|');
				
				String smsCodeToSend;
				
				if (isDirect)
				{
					smsCodeToSend = smsCode2.substring(0, separatorIndex);
				}
				else if (isShortCode)
				{
					// The short-code form appends the five-character base-62 value of gameId +
					// product + the text after '|'. uid and itemId are not used here.
					smsCodeToSend = smsCode2.substring(0, separatorIndex) + encodeChannelId(gameId, product, smsCode2.substring(separatorIndex + 1));
				}
				else
				{
					smsCodeToSend = smsCode2.substring(0, separatorIndex) + gameId + product + uid + itemId + smsCode2.substring(separatorIndex + 1);
				}
				
				// The slots are destination, code to send, channel number "2", description, and
				// "true" or "false" for direct.
				String[] result = new String[] { isDirect ? originalUrl.substring(1) : originalUrl, smsCodeToSend, "2", description, (isDirect ? "true" : "false") };
				
				return result;
			}
			
			// Channel 1 repeats the channel 2 steps with the "1" keys, and slot 2 of the result
			// becomes "1".
			smsCode1 = rotateCode(smsCode1);
			String originalUrl = findConfigValue(configText, "DJSMSDest1");
			originalUrl = rotateCode(originalUrl);
			String description = findConfigValue(configText, "DJSMSDesc1");
			String shortCode = findConfigValue(configText, "DJSMSShortCode1");
			
			// judge shortcode
			boolean isShortCode = "1".equals(shortCode);
			
			if (smsCode1.indexOf(';') > 0)
			{
				String[] smsCodes = splitString(smsCode1, ";");
				String[] originalUrls = splitString(originalUrl, ";");
				String[] descriptions = splitString(description, ";");
				
				long timestamp = System.currentTimeMillis();
				int index = (int)(timestamp % smsCodes.length);
				
				if (shortCode != null && shortCode.length() > 0)
				{
					isShortCode = "1".equals(splitString(shortCode, ";")[index]);
				}
				
				smsCode1 = smsCodes[index];
				originalUrl = originalUrls[index];
				description = descriptions[index];
			}
			
			boolean isDirect = originalUrl.toUpperCase().startsWith("X");
			
			int separatorIndex = smsCode1.indexOf('|');
			
			String smsCodeToSend;
			
			if (isDirect)
			{
				smsCodeToSend = smsCode1.substring(0, separatorIndex);
			}
			else if (isShortCode)
			{
				smsCodeToSend = smsCode1.substring(0, separatorIndex) + encodeChannelId(gameId, product, smsCode1.substring(separatorIndex + 1));
			}
			else
			{
				smsCodeToSend = smsCode1.substring(0, separatorIndex) + gameId + product + uid + itemId + smsCode1.substring(separatorIndex + 1);
			}
			
			String[] result = new String[] { isDirect ? originalUrl.substring(1) : originalUrl, smsCodeToSend, "1", description, (isDirect ? "true" : "false") };
			
			return result;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// This is reached only after an IOException has been printed. Other runtime exceptions
		// propagate unchanged.
		throw new IllegalArgumentException("未找到收费代码！");
	}
	
	/**
	 * Returns true only for text that Integer.parseInt accepts, so it must fit in an int. Null, ""
	 * and "12a" give false.
	 */
	public static boolean isNumeric(String value)
	{
		try
		{
			Integer.parseInt(value);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	// read config file
	private static String readConfigText() throws IOException
	{
		// Reads the resource in 512-byte chunks and decodes each chunk as UTF-8.
		StringBuffer output = new StringBuffer();
		InputStream is = null;
		try
		{
			Class cls = new Object().getClass();
			is = cls.getResourceAsStream("/dcn.bin");
			byte[] buffer = new byte[512];
			int length;
			while ((length = is.read(buffer)) > 0)
			{
				output.append(new String(buffer, 0, length, "UTF-8"));
			}
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
		}
		// '\r' becomes a space so the trim in findConfigValue removes it from CRLF lines.
		return output.toString().replace('\r', ' ');
	}
	
	/**
	 * Scans line by line and returns the text after the first ':' on the first line that starts
	 * with key. Matching is by prefix, so the earliest line whose name begins with key wins. A
	 * line with no ':' is returned whole. Returns null when nothing matches. Only lines ended by
	 * '\n' are examined, and the scan stops at once if the text starts with '\n'.
	 */
	private static String findConfigValue(String text, String key)
	{
		int lineEnd = text.indexOf("\n");
		int lineStart = 0;
		String line = null;
		while (lineEnd > 0)
		{
			line = text.substring(lineStart, lineEnd).trim();
			if (line.startsWith(key))
			{
				return line.substring(line.indexOf(':') + 1);
			}
			lineStart = lineEnd + 1;
			lineEnd = text.indexOf("\n", lineStart);
		}
		return null;
	}
	
	/**
	 * Keeps every empty field, including a trailing one. "a;;b;" gives ["a", "", "b", ""], and ""
	 * gives [""].
	 */
	private static String[] splitString(String input, String delimiter)
	{
		Vector result = new Vector();
		int delimiterLength = delimiter.length();
		int start = 0;
		while (input.indexOf(delimiter, start) >= start)
		{
			int index = input.indexOf(delimiter, start);
			if (index == start)
			{
				result.addElement("");
			}
			else
			{
				result.addElement(input.substring(start, index));
			}
			start = index + delimiterLength;
		}
		if (start < input.length())
		{
			result.addElement(input.substring(start));
		}
		else
		{
			result.addElement("");
		}
		String[] parts = new String[result.size()];
		result.copyInto(parts);
		return parts;
	}
	
	// drops the last character and rotates digits and upper-case letters back by three
	private static String rotateCode(String input)
	{
		// The input must have at least one character. Bytes come from the platform default
		// charset, and bytes that are not digits or upper-case letters pass through unchanged.
		String trimmed = input.substring(0, input.length() - 1);
		byte[] bytes = trimmed.getBytes();
		byte[] rotated = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
		{
			byte current = bytes[i];
			if (current >= '0' && current <= '9')
			{
				if (current <= '2')
				{
					// The digits '0' to '2' wrap to '7' to '9'. For example, "5A;x" becomes "2X;".
					current = (byte)(current + 7);
				}
				else
				{
					current = (byte)(current + -3);
				}
			}
			else if (current >= 'A' && current <= 'Z')
			{
				if (current <= 'C')
				{
					// '\027' is 23, so 'A' to 'C' wrap to 'X' to 'Z'.
					current = (byte)(current + '\027');
				}
				else
				{
					current = (byte)(current + -3);
				}
			}
			rotated[i] = current;
		}
		return new String(rotated);
	}
	
	// base-62 encoding of the joined ids, left-padded with '0' to five characters
	private static String encodeChannelId(String gameId, String product, String uid)
	{
		String combinedId = gameId + product + uid;
		byte[] encoded = new byte[200];
		int index = 0;
		// The joined ids must parse as one int, or NumberFormatException is thrown.
		int number = Integer.parseInt(combinedId);
		// 916132831 is 62^5 - 1, the largest value that fits in five base-62 digits.
		if (number > 916132831)
		{
			throw new IllegalArgumentException("cpId:" + gameId + "gameId:" + product + "channelId:" + uid + ", too large! unsupports!@_@");
		}
		do
		{
			// Digit values map to '0' to '9', then 'A' to 'Z', then 'a' to 'z'. Digits are
			// produced least significant first.
			int remainder = number % 62;
			if (remainder >= 10 && remainder < 36)
			{
				encoded[index++] = (byte)('A' + (remainder - 10));
			}
			else if (remainder >= 36 && remainder < 62)
			{
				encoded[index++] = (byte)('a' + (remainder - 36));
			}
			else
			{
				encoded[index++] = (byte)('0' + remainder);
			}
			if (number < 62)
			{
				// The digits are written from the start of the 200-byte buffer. Reversing the
				// whole buffer puts them at its end, most significant first, and the count of
				// non-zero bytes tells how many to keep.
				byte[] reversed = new byte[encoded.length];
				int writeIndex = 0;
				for (int i = 0; i < encoded.length; i++)
				{
					byte value = encoded[i];
					if (value > 0)
					{
						writeIndex++;
					}
					// reverse
					reversed[encoded.length - i - 1] = value;
				}
				// keep the trailing non-zero bytes
				byte[] finalArray = new byte[writeIndex];
				for (int i = 0; i < writeIndex; i++)
				{
					finalArray[i] = reversed[reversed.length - writeIndex + i];
				}
				String result = new String(finalArray);
				// Example: 62 produces '0', then 1 produces '1'. The reversed result "10" is
				// padded to "00010".
				int padLen = 5 - result.length();
				if (padLen != 0)
				{
					StringBuffer padded = new StringBuffer();
					for (int i = 0; i < padLen; i++)
					{
						padded.append('0');
					}
					padded.append(result);
					result = padded.toString();
				}
				return result;
			}
			number = (number - remainder) / 62;
		}
		while (true);
	}
}
