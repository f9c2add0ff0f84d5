/*
 * Runs on FailureCallback's executor and passes the task's exception to that callback's listener,
 * rechecking the listener under the same lock first.
 */
package app.tasks;

final class FailureRunnable implements Runnable
{
	final FailureCallback callbackHolder;
	final Task task;

	FailureRunnable(FailureCallback failureCallback, Task task)
	{
		this.callbackHolder = failureCallback;
		this.task = task;
	}

	@Override
	public final void run()
	{
		synchronized (this.callbackHolder.lock)
		{
			if (this.callbackHolder.listener != null)
			{
				this.callbackHolder.listener.onFailure(this.task.getException());
			}
		}
	}
}
