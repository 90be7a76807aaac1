/*
 * Stand-in for the ColdFusion engine's date-time value, which OleDateTimeWrapper
 * restores: keeps the time it is given.
 */
package coldfusion.runtime;

import java.util.Date;

public class OleDateTime extends Date {
	public OleDateTime(long time) {
		super(time);
	}
}
