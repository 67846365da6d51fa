package alnevel.util;

/**
 * is a helper class for processing ansi and other text (for some charset in asia)
 * This can format japanase as well as other ansi (single byte) code.
 * Characters of code 256 or above are counted as two columns wide.
 */
public class AnsiTextFormat 
{

    /**
	 * left-align the string and fill the rest of the width by space character
	 */	
	public static String fillFromLeft(String strOriginal, int length)
	{
		// Width is counted in columns: a char below 256 takes one, any other takes two. The result
		// always fills exactly length columns and cuts longer text; a length of zero or less gives
		// an empty string.
		int currentPoint = 0;
		int currentLength = 0;
		StringBuffer stringbuffer = new StringBuffer();
		char originalChars[] = strOriginal.toCharArray();
		int len = originalChars.length;
		while(currentLength < length) 
		{
			if(currentPoint == len) 
			{
				while(currentLength < length) 
				{
					stringbuffer.append(' ');
					currentLength++;
				}
			} 
			else 
			{
				char c = originalChars[currentPoint++];
				if(c < 256) 
				{
					stringbuffer.append(c);
					currentLength++;
				} 
				else 
				{
					// a wide character that does not fit is replaced by a space
					if(length - currentLength == 1) 
					{
						// For example "日本" at width 3 gives "日 ": the second wide char is consumed
						// and dropped.
						stringbuffer.append(' ');
						currentLength++;
					}
					else 
					{
						stringbuffer.append(c);
						currentLength += 2;
					}
				}
			}
		}
		return stringbuffer.toString();
	}

    /**
	 * right-align the string and fill the left side of the width by space character
	 */	
	public static String fillFromRight(String strOriginal, int length)
	{
		// Same column rule as fillFromLeft, but padding goes in front, so "ab" at width 4 gives "
		// ab"; cut text keeps its start.
		int currentPoint = 0;
		int currentLength = 0;
		StringBuffer stringbuffer = new StringBuffer();
		char originalChars[] = strOriginal.toCharArray();
		int len = originalChars.length;
		while(currentLength < length) 
		{
			if(currentPoint == len) 
			{
				while(currentLength < length) 
				{
					stringbuffer.insert(0, ' ');
					currentLength++;
				}
		    } 
			else 
			{
				char c = originalChars[currentPoint++];
				if(c < 256) 
				{
					stringbuffer.append(c);
					currentLength++;
				}
				else 
				{
					// a wide character that does not fit is replaced by a space
					if(length - currentLength == 1) 
					{
						stringbuffer.insert(0, ' ');
						currentLength++;
					} 
					else 
					{
						stringbuffer.append(c);
						currentLength += 2;
					}
				}
			}
		}
		return stringbuffer.toString();
	}
    
}
