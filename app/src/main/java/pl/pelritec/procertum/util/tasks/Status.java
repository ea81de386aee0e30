package pl.pelritec.procertum.util.tasks;

/**
 * Status zadania na liście kontrolnej.
 */
public enum Status {
	TODO,
	SUCCEEDED,
	FAILED
}
