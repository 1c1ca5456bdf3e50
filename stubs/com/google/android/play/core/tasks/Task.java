// Stand-in for Play Core's com.google.android.play.core.tasks.Task: the result of an asynchronous
// call, with completion listeners.
package com.google.android.play.core.tasks;

public abstract class Task<ResultT> {

    public abstract boolean isSuccessful();

    public abstract ResultT getResult();

    public abstract Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener);
}
