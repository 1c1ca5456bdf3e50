// Stand-in for Play Core's com.google.android.play.core.review.ReviewInfo: an opaque token.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
