/*
 * Generic map from task keys to info objects. putTask inserts or replaces an entry, and
 * getTaskInfo looks it up, throwing the unchecked NoSuchTaskException for an unknown key. Null
 * keys and null infos are both rejected on insertion, so a stored info is never null. toString
 * lists one entry per line in HashMap order, which is unspecified.
 */
package pl.pelritec.procertum.util.tasks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.tasks.exceptions.NoSuchTaskException;

public class CheckList<TaskT,TaskInfoT> {
	private static final Logger log = LoggerFactory.getLogger(CheckList.class);

	private HashMap<TaskT, TaskInfoT> tasks = new HashMap<TaskT, TaskInfoT>();
	
	public void putTask(TaskT task, TaskInfoT taskInfo) {
		if(null == task) {
			throw new IllegalArgumentException("'task' mustn't be null");
		}
		if(null == taskInfo) {
			throw new IllegalArgumentException("'taskInfo' mustn't be null");
		}
		
		// An equal key replaces the earlier info, so key identity follows TaskT's equals and
		// hashCode.
		tasks.put(task, taskInfo);
		
		log.debug("Dodano lub zmieniono zadanie (task: " + task + "; taskInfo: " + taskInfo + ")");
	}
	
	public TaskInfoT getTaskInfo(TaskT task) throws NoSuchTaskException {
		log.debug("pobieranie info dla zadania (task: " + task + ")");

		if(null == task) {
			throw new IllegalArgumentException("'task' mustn't be null");
		}
		// The explicit containsKey check turns an unknown task into an exception instead of the
		// null that get would return.
		if(!tasks.containsKey(task)) {
			throw new NoSuchTaskException(task);
		}
			
		return tasks.get(task);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		Iterator<Map.Entry<TaskT, TaskInfoT>> it = tasks.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<TaskT, TaskInfoT> pairs = it.next();
			sb.append(pairs.getKey()).append(": ").append(pairs.getValue()).append(SystemUtils.LINE_SEPARATOR);
		}
		
		return sb.toString();
	}
}
