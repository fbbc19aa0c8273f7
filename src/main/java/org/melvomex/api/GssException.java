/*
 * Exception carrying a major status code, a minor code and a mechanism-level minor message, with
 * the major code turned into fixed English text.
 */
package org.melvomex.api;

public class GssException extends Exception {

	private int majorCode;
	private String minorMessage;
	private int minorCode;

	/**
	 * Codes 1 to 18 and 20 to 22 map to text; 19, 0 and any other value give an empty string.
	 */
	public String describeMajorCode()
	{
		String s = "";
		switch ( majorCode )
		{
		case 1:
			s = "Channel bindings mismatch error.";
			break;

		case 2:
			s = "Unsupported mechanism requested error.";
			break;

		case 3:
			s = "Invalid name provided error.";
			break;

		case 4:
			s = "Name of unsupported type provided error.";
			break;

		case 5:
			s = "Invalid status code error.";
			break;

		case 6:
			s = "Token had invalid integrity check error.";
			break;

		case 7:
			s = "Specified security context expired error.";
			break;

		case 8:
			s = "Expired credentials detected error.";
			break;

		case 9:
			s = "Defective credential error.";
			break;

		case 10:
			s = "Defective token detected.";
			break;

		case 11:
			s = "General failure, unspecified at GSS-API level.";
			break;

		case 12:
			s = "Invalid security context error.";
			break;

		case 13:
			s = "Invalid credentials error.";
			break;

		case 14:
			s = "Unsupported QOP value error.";
			break;

		case 15:
			s = "Operation unauthorized error.";
			break;

		case 16:
			s = "Operation unavailable error.";
			break;

		case 17:
			s = "The token was a duplicate of an earlier token.";
			break;

		case 18:
			s = "Name contains multi-mechanism elements error.";
			break;

		case 20:
			s = "The token's validity period has expired.";
			break;

		case 21:
			s = "A later token has already been processed.";
			break;

		case 22:
			s = "An expected per-message token was not received.";
			break;

		default:
			break;
		}
		return s;
	}

	public String getMinorMessage()
	{
		return minorMessage;
	}

	/**
	 * Overrides Throwable's message, so the message is always the major-code text.
	 */
	public String getMessage()
	{
		return describeMajorCode();
	}

	public String toString()
	{
		// A zero minor code gives only the major text. Otherwise major 6 with minor message "bad
		// checksum" gives "Token had invalid integrity check error. (Mechanism level: bad
		// checksum)", and a null minor message appears as "null".
		if ( minorCode == 0 )
			return describeMajorCode();
		else
			return ( new StringBuffer() )
				.append( describeMajorCode() )
				.append( " (Mechanism level: " )
				.append( getMinorMessage() )
				.append( ")" )
				.toString();
	}
}
