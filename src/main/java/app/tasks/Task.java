/*
 * Abstract read side of an asynchronous result: success, failure or completion listeners are
 * registered with a given executor or a default, each call returning a Task, and state is read
 * through isComplete, isSuccessful, getResult and getException.
 */
package app.tasks;

import java.util.concurrent.Executor;

public abstract class Task<ResultT>
{
	public abstract Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> onCompleteListener);

	public abstract Task<ResultT> addOnFailureListener(Executor executor, OnFailureListener onFailureListener);

	public abstract Task<ResultT> addOnFailureListenerDefault(OnFailureListener onFailureListener);

	public abstract Task<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> onSuccessListener);

	public abstract Task<ResultT> addOnSuccessListenerDefault(OnSuccessListener<? super ResultT> onSuccessListener);

	public abstract Exception getException();

	public abstract ResultT getResult();

	public abstract boolean isComplete();

	public abstract boolean isSuccessful();
}
