/*
 * Checked exception for a task that is missing or lacks a required status; the second constructor
 * keeps the cause.
 */
package pl.pelritec.procertum.util.tasks.exceptions;

public class TaskStatusRequirementException extends Exception {
	public TaskStatusRequirementException(String msg) {
		super(msg);
	}
	
	public TaskStatusRequirementException(String msg, Exception e) {
		super(msg, e);
	}
}
