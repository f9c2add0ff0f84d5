/*
 * Runs on SuccessCallback's executor and passes the task's result to that callback's listener,
 * rechecking the listener under the same lock first.
 */
package app.tasks;

final class SuccessRunnable implements Runnable
{
	final SuccessCallback callbackHolder;
	final Task task;

	SuccessRunnable(SuccessCallback successCallback, Task task)
	{
		this.callbackHolder = successCallback;
		this.task = task;
	}

	@Override
	public final void run()
	{
		synchronized (this.callbackHolder.lock)
		{
			if (this.callbackHolder.listener != null)
			{
				this.callbackHolder.listener.onSuccess(this.task.getResult());
			}
		}
	}
}
