/*
 * Holds a mutable tally of total, successful, failed and skipped results, started at zero or from
 * four given counts and then changed by setters or by one-step increments. No method keeps the
 * counts consistent with each other, so callers must raise total alongside the others.
 */
package pl.pelritec.pcja.gui;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;

class ResultCounter
{

	private int total;
	private int success;
	private int failed;
	private int skipped;

	
	public int getSuccess() {
		return success;
	}


	public ResultCounter()
	{
	}

	public ResultCounter(int total, int success, int failed, int skipped)
	{
		this.total = total;
		this.success = success;
		this.failed = failed;
		this.skipped = skipped;
	}

	public void setSuccess(int success)
	{
		this.success = success;
	}

	public int getFailed()
	{
		return failed;
	}

	public void setFailed(int failed)
	{
		this.failed = failed;
	}

	public int getSkipped()
	{
		return skipped;
	}

	public void setSkipped(int skipped)
	{
		this.skipped = skipped;
	}

	public int getTotal()
	{
		return total;
	}

	public void setTotal(int total)
	{
		this.total = total;
	}

	public void incrementTotal()
	{
		this.total++;
	}

	public void incrementSuccess()
	{
		this.success++;
	}

	public void incrementFailed()
	{
		this.failed++;
	}

	public void incrementSkipped()
	{
		this.skipped++;
	}

	/**
	 * Compares success with total only. A counter at 0 of 0 reports all successful, and failed and
	 * skipped are not checked, so total 3 with success 3 is true even if failed was set to 1.
	 */
	public boolean isAllSuccessful() {
		return getSuccess() == getTotal();
	}
	
	/**
	 * Builds the string by reflection over the fields, leaving out the class name and identity
	 * hash, so the result holds only name=value pairs of the four counts.
	 */
	@Override
	public String toString()
	{

        StandardToStringStyle style = new StandardToStringStyle();
        style.setUseClassName(false);
        style.setUseIdentityHashCode(false);

		return ReflectionToStringBuilder.toString(this, style);
	}
}
