/*
 * Completion callback that, for a successful task and while its listener is set, posts a
 * SuccessRunnable to its executor, where the result is read and delivered; failed tasks are
 * ignored.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class SuccessCallback<ResultT> implements CallbackListener<ResultT>
{
	final Object lock = new Object();
	private final Executor executor;
	final OnSuccessListener<? super ResultT> listener;

	public SuccessCallback(Executor executor, OnSuccessListener<? super ResultT> onSuccessListener)
	{
		this.executor = executor;
		this.listener = onSuccessListener;
	}

	@Override
	public final void onComplete(Task<ResultT> task)
	{
		if (task.isSuccessful())
		{
			synchronized (this.lock)
			{
				if (this.listener == null)
				{
					return;
				}
			}
			this.executor.execute(new SuccessRunnable(this, task));
		}
	}
}
