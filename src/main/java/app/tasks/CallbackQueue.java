/*
 * Queues completion callbacks for one task and runs them in order: enqueue adds under the lock,
 * creating the queue on first use, and drain polls and calls them until the queue is empty.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class CallbackQueue<ResultT>
{
	private Queue<CallbackListener<ResultT>> pendingCallbacks;
	private boolean running;
	private final Object lock = new Object();

	public final void drain(Task<ResultT> task)
	{
		CallbackListener<ResultT> callbackListener;
		synchronized (this.lock)
		{
			// The running flag keeps drains from overlapping; a second caller returns at once and
			// the active loop runs whatever it added.
			if (this.pendingCallbacks == null || this.running)
			{
				return;
			}
			this.running = true;
		}
		while (true)
		{
			synchronized (this.lock)
			{
				callbackListener = this.pendingCallbacks.poll();
				if (callbackListener == null)
				{
					this.running = false;
					return;
				}
			}
			callbackListener.onComplete(task);
		}
	}

	public final void enqueue(CallbackListener<ResultT> callbackListener)
	{
		synchronized (this.lock)
		{
			if (this.pendingCallbacks == null)
			{
				this.pendingCallbacks = new ArrayDeque<>();
			}
			this.pendingCallbacks.add(callbackListener);
		}
	}
}
