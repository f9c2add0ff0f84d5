/*
 * Static helpers that create already finished tasks and block until a task finishes. await answers
 * a complete task at once; otherwise it attaches one WaitListener to both the success and failure
 * paths on TaskExecutors.DIRECT, blocks in it, then returns the result or throws
 * ExecutionException wrapping the task's exception.
 */
package app.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import app.common.Preconditions;

public final class Tasks
{
	private static <ResultT> ResultT getResultOrThrow(Task<ResultT> task) throws ExecutionException
	{
		if (task.isSuccessful())
		{
			return task.getResult();
		}
		throw new ExecutionException(task.getException());
	}

	public static <ResultT> Task<ResultT> forException(Exception exception)
	{
		TaskImpl<ResultT> taskImpl = new TaskImpl<>();
		taskImpl.setException(exception);
		return taskImpl;
	}

	public static <ResultT> Task<ResultT> forResult(ResultT result)
	{
		TaskImpl<ResultT> taskImpl = new TaskImpl<>();
		taskImpl.setResult(result);
		return taskImpl;
	}

	private static void addWaitListener(Task<?> task, WaitListener waitListener)
	{
		Executor executor = TaskExecutors.DIRECT;
		task.addOnSuccessListener(executor, waitListener);
		task.addOnFailureListener(executor, waitListener);
	}

	public static <ResultT> ResultT await(Task<ResultT> task) throws ExecutionException, InterruptedException
	{
		Preconditions.checkNotNull(task, "Task must not be null");
		// A finished task needs no listener, so await does not block on it.
		if (task.isComplete())
		{
			return getResultOrThrow(task);
		}
		WaitListener waitListener = new WaitListener(null);
		addWaitListener(task, waitListener);
		waitListener.await();
		return getResultOrThrow(task);
	}
}
