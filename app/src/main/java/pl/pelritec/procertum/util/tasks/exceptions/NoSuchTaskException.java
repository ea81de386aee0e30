/*
 * Unchecked exception whose message embeds the task's string form.
 */
package pl.pelritec.procertum.util.tasks.exceptions;

public class NoSuchTaskException extends RuntimeException {
	public NoSuchTaskException(Object task) {
		super("No such task on the checkList (task: " + task + ")");
	}
}
