package pl.pelritec.procertum.util.tasks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.tasks.exceptions.NoSuchTaskException;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;

public class StatusCheckList<TaskT> extends CheckList<TaskT,Status> {
	private static final Logger log = LoggerFactory.getLogger(StatusCheckList.class);

	public void putTasks(TaskT ... tasks) {
		log.debug("Dodawanie grupy zada\u0144...");
		
		if(null == tasks) {
			throw new IllegalArgumentException("'tasks' mustn't be null");
		}
		
		for (TaskT task : tasks) {
			super.putTask(task, Status.TODO);
		}
		
		log.debug("Dodano grup\u0119 zada\u0144");
	}
	
	public void require(Status requiredStatus, TaskT ... tasks) 
			throws TaskStatusRequirementException 
	{
		log.debug("Czy wszystkie zadania maj\u0105 wymagany status (wymagany status: " + requiredStatus + ")");
		
		// An empty task list passes. A null requiredStatus never equals the actual status, so any
		// listed task fails.
		for (TaskT task : tasks) {
			Status actualStatus;
			try {
				actualStatus = super.getTaskInfo(task);
				
				if (actualStatus.equals(requiredStatus)) {
					log.debug("Zadanie '" + task + "' ma wymagany status");
					continue;
				}
				
				throw new TaskStatusRequirementException("Task doesn't have required status (" +
						"task: " + task + "; required status: " + requiredStatus + 
						"; actual status: " + actualStatus + ")");
			} catch (NoSuchTaskException e) {
				// The NoSuchTaskException from the lookup is wrapped as the cause of the checked
				// exception.
				throw new TaskStatusRequirementException("Task is not on the check list (" +
						"task: " + task + ")", e);
			}
		}
	}
}
