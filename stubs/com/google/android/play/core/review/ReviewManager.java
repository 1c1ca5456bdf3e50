// Stand-in for Play Core's com.google.android.play.core.review.ReviewManager: a review-flow request
// always succeeds with a ReviewInfo, and launching the flow completes without showing anything;
// listeners are told on the main looper.
package com.google.android.play.core.review;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public class ReviewManager {

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return new SucceededTask<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new SucceededTask<>(null);
    }

    /** A task that has already succeeded with its result. */
    private static final class SucceededTask<ResultT> extends Task<ResultT> {
        private final ResultT result;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        SucceededTask(ResultT result) {
            this.result = result;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public ResultT getResult() {
            return result;
        }

        @Override
        public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(SucceededTask.this);
                }
            });
            return this;
        }
    }
}
