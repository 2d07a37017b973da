package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Stand-in for Firebase Storage's UploadTask: a Task of TaskSnapshot that hands every call to the
 * real play-services Task it wraps.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    /** Stand-in for UploadTask.TaskSnapshot: the metadata of the uploaded object. */
    public static class TaskSnapshot {
        private final StorageMetadata mMetadata;

        TaskSnapshot(StorageMetadata metadata) {
            mMetadata = metadata;
        }

        public StorageMetadata getMetadata() {
            return mMetadata;
        }
    }

    /**
     * Only the calls below are handed on, and each listener call returns this inner task, not the
     * UploadTask; other Task calls such as addOnCompleteListener fall to the play-services Task
     * defaults, which throw UnsupportedOperationException, and there is no progress, pause or
     * cancel as on the SDK's UploadTask.
     */
    private final Task<TaskSnapshot> mTask;

    UploadTask(Task<TaskSnapshot> task) {
        mTask = task;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        return mTask.addOnFailureListener(listener);
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return mTask.addOnFailureListener(activity, listener);
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return mTask.addOnFailureListener(executor, listener);
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return mTask.addOnSuccessListener(listener);
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        return mTask.addOnSuccessListener(activity, listener);
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        return mTask.addOnSuccessListener(executor, listener);
    }

    @Override
    public Exception getException() {
        return mTask.getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return mTask.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X {
        return mTask.getResult(type);
    }

    @Override
    public boolean isCanceled() {
        return mTask.isCanceled();
    }

    @Override
    public boolean isComplete() {
        return mTask.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return mTask.isSuccessful();
    }
}
