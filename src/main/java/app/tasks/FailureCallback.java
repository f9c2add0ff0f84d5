/*
 * Completion callback that, for a task that did not succeed and while its listener is set, posts a
 * FailureRunnable to its executor; successful tasks are ignored.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class FailureCallback<ResultT> implements CallbackListener<ResultT>
{
	final Object lock = new Object();
	private final Executor executor;
	final OnFailureListener listener;

	public FailureCallback(Executor executor, OnFailureListener onFailureListener)
	{
		this.executor = executor;
		this.listener = onFailureListener;
	}

	@Override
	public final void onComplete(Task<ResultT> task)
	{
		if (!task.isSuccessful())
		{
			synchronized (this.lock)
			{
				if (this.listener == null)
				{
					return;
				}
			}
			this.executor.execute(new FailureRunnable(this, task));
		}
	}
}
