/*
 * Adds one string constant to everything inherited from SharePlatform.
 */
package constants;

import share.SharePlatform;

public class AuthConstants extends SharePlatform {
	public static final String KEY_NAME="a";
}
