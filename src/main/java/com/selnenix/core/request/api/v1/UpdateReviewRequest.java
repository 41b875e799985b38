/*
 * Carries one Review; the getter returns the reference the setter stored, null until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.Review;

public class UpdateReviewRequest {

    private Review review;

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }

}
