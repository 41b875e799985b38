/*
 * Wraps a remote REST resource for reviews: create, read, update and delete, plus a paged lookup
 * by branch. All calls go through the injected RestTemplate, which must be set first. Update here
 * uses HTTP PUT and returns nothing, while insert returns the stored review.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Review;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class ReviewService {

	private RestTemplate restTemplate;

	private final String REVIEW_SERVICE_URL = "https://api.backend.example/rest/reviews";

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Review findById (Integer id) {
		final String reviewUrl = REVIEW_SERVICE_URL + "/" + id;
		return restTemplate.getForObject(reviewUrl, Review.class);
	}

	public Review insert(Review review) {
		final String reviewUrl = REVIEW_SERVICE_URL;
		return restTemplate.postForObject(reviewUrl, review, Review.class);
	}

	public void update(Review review) {
		final String reviewUrl = REVIEW_SERVICE_URL + "/" + "update";
		// PUT yields no body, so a caller learns of a failure only through a thrown exception.
		restTemplate.put(reviewUrl, review);
	}

	public boolean delete(Integer id) {
		final String reviewUrl = REVIEW_SERVICE_URL + "/" + "delete" + "/" + id;
		// Deletion is a GET to ".../reviews/delete/{id}"; an empty reply body throws
		// NullPointerException at booleanValue.
		return restTemplate.getForObject(reviewUrl, Boolean.class).booleanValue();
	}

	@SuppressWarnings("rawtypes")
	public DataTablesResponse<Review> findReviewsByBranchId(Integer branchId, DataTablesRequest request) {
		// Branch 2 gives ".../reviews/find-all/branch/2", and the DataTables request is POSTed as
		// the body.
		final String reviewUrl = REVIEW_SERVICE_URL + "/" + "find-all" + "/" + "branch" + "/" + branchId;
		// A parameterized type reference is passed, so the rows are typed as Review.
		return restTemplate.exchange(reviewUrl, HttpMethod.POST, new HttpEntity<DataTablesRequest>(request),
				new ParameterizedTypeReference<DataTablesResponse<Review>>() {}).getBody();
	}
}
