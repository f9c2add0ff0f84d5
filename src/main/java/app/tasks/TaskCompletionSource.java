/*
 * Write side of a task: owns one TaskImpl, gives it out through getTask, and completes it by
 * forwarding each set and trySet call for a result or an exception.
 */
package app.tasks;

public final class TaskCompletionSource<ResultT>
{
	private final TaskImpl<ResultT> task = new TaskImpl<>();

	public final Task<ResultT> getTask()
	{
		return this.task;
	}

	public final void setException(Exception exception)
	{
		this.task.setException(exception);
	}

	public final void setResult(ResultT result)
	{
		this.task.setResult(result);
	}

	public final void trySetException(Exception exception)
	{
		this.task.trySetException(exception);
	}

	public final void trySetResult(ResultT result)
	{
		this.task.trySetResult(result);
	}
}
