/*
 * Executor job that hands a finished task to the holder's listener, checked and called under the
 * holder's lock, so a null listener is skipped.
 */
package app.tasks;

final class CompleteRunnable implements Runnable
{
	final CompleteCallbackHolder callbackHolder;
	final Task task;

	CompleteRunnable(CompleteCallbackHolder completeCallbackHolder, Task task)
	{
		this.callbackHolder = completeCallbackHolder;
		this.task = task;
	}

	@Override
	public final void run()
	{
		synchronized (this.callbackHolder.lock)
		{
			if (this.callbackHolder.listener != null)
			{
				this.callbackHolder.listener.onComplete(this.task);
			}
		}
	}
}
