/*
 * Bridges a Play services Task to a coroutine by resuming with the task's result cast to String on
 * success, or with an empty string on failure.
 */
package app.translate.language

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ContinuationCallback<TResult>(private val continuation: Continuation<String>) :
    OnCompleteListener<TResult> {

    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<TResult>) {
        if (task.isSuccessful) continuation.resume(task.result as String)
        else continuation.resume("")
    }
}
