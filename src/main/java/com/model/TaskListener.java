/*
 * Callbacks a Task uses to report start, progress, result with or without a caller tag, and
 * cancellation, each keyed by TaskType.
 */
package com.model;

public interface TaskListener {
	
	public void taskStarted(TaskType taskType);
	
	public void taskFinished(TaskType taskType, Object result);
	
	public void taskFinished(TaskType taskType, Object result, Object tag);
	
	public void taskProgress(TaskType taskType,int progress, int total);
	
	public void taskIsCanceled(TaskType taskType);

}
