/*
 * Holds an outcome flag and description that start as failure.
 */
package hk.com.belnozo.TDPKit.util;

class ExecResult
{
	public boolean result;
	public String desc;

	public ExecResult()
	{
		reset();
	}

	public void reset()
	{
		result = false;
		desc = "error";
	}
}
