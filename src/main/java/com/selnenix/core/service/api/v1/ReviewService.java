/*
 * Client for the remote reviews resource: count and average score for an optional branch, single
 * lookup, paged listing, insert, update and delete. The count, average and list queries pass the
 * built URI straight to getForObject, rather than through CommonUtil.getDecodeUrl as the other
 * clients here do. insert takes a prepared CreateReviewRequest, while update wraps a Review
 * itself. setRestTemplate must be called first.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Review;
import com.selnenix.core.request.api.v1.CreateReviewRequest;
import com.selnenix.core.request.api.v1.UpdateReviewRequest;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class ReviewService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Integer countReviews(Integer branchID) throws Exception {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/reviews/count");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		if (branchID != null) {
			parameters.add("branchID", String.valueOf(branchID));
		}

		UriComponents uri = UriComponentsBuilder.fromHttpUrl(builder.toString()).queryParams(parameters).build();

		// Passing a URI object means RestTemplate does no template expansion on it; a null
		// branchID leaves the query empty.
		return this.restTemplate.getForObject(uri.toUri(), Integer.class);
	}

	public double calculateAverageScore(Integer branchID) throws Exception {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/reviews/averagescore");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		if (branchID != null) {
			parameters.add("branchID", String.valueOf(branchID));
		}

		UriComponents uri = UriComponentsBuilder.fromHttpUrl(builder.toString()).queryParams(parameters).build();

		// The reply is unboxed into a primitive double, so a response without a body fails with
		// NullPointerException instead of returning zero.
		return this.restTemplate.getForObject(uri.toUri(), double.class);
	}

	public Review findReviewByID(Integer reviewID) {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/reviews/" + reviewID);

		return this.restTemplate.getForObject(builder.toString(), Review.class);
	}

	public Collection<Review> findReviews(Integer offset, Integer limit, Integer companyID,
			Integer branchID) throws Exception {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/reviews");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		// offset and limit are always sent, and a null value becomes the literal text "null", for
		// example ?offset=null&limit=20.
		parameters.add("offset", String.valueOf(offset));
		parameters.add("limit", String.valueOf(limit));

		if (companyID != null) {
			parameters.add("companyID", String.valueOf(companyID));
		}

		if (branchID != null) {
			parameters.add("branchID", String.valueOf(branchID));
		}

		// offset=0, limit=10 and branchID=5 give .../reviews?offset=0&limit=10&branchID=5.
		UriComponents uri = UriComponentsBuilder.fromHttpUrl(builder.toString()).queryParams(parameters).build();

		return Arrays.asList(this.restTemplate.getForObject(uri.toUri(), Review[].class));
	}

	/**
	 * The caller builds the request wrapper itself, unlike the other create methods in these
	 * clients.
	 */
	public Review insert(CreateReviewRequest createReviewRequest) throws Exception {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/reviews");

		return this.restTemplate.postForObject(builder.toString(), createReviewRequest, Review.class);
	}

	public void delete(Integer id) {
		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/reviews/" + id);
		this.restTemplate.delete(builder.toString());
	}

	public void update(Review review) {
		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/reviews");

		UpdateReviewRequest updateReviewRequest = new UpdateReviewRequest();
		updateReviewRequest.setReview(review);

		// RestTemplate.put discards the response body, so the method returns nothing to the
		// caller.
		this.restTemplate.put(builder.toString(), updateReviewRequest, Review.class);
	}

}
