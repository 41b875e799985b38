/*
 * Talks to two product endpoints. The "rest/product" resource serves create, read, update and
 * delete, paged DataTables queries and a product count. The "api/v1/products" API serves single
 * lookups and filtered listings. Every call uses the injected RestTemplate, so setRestTemplate
 * must run first. findProducts builds its URL from a parameter map and adds only the filters it is
 * given.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Product;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class ProductService {

	private RestTemplate restTemplate;

	private final String PRODUCT_SERVICE_URL = "https://api.backend.example/rest/product";
	/**
	 * Base of the query-parameter API used by findProductByProductId and findProducts.
	 */
	private final String PRODUCT_SERVICE_API_URL = "https://api.backend.example/api/v1/products";

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Product findById(Integer id) {
		final String productUrl = PRODUCT_SERVICE_URL + "/" + id;
		return restTemplate.getForObject(productUrl, Product.class);
	}
	
	public Product findProductByProductId(Integer id) throws Exception {
		// The filters are fixed here: product 9 becomes
		// ".../products/9?excludeFields=optionoptiongroups&active=1&archive=0".
		final String productUrl = PRODUCT_SERVICE_API_URL + "/" + id + "?excludeFields=optionoptiongroups&active=1&archive=0";
		return restTemplate.getForObject(productUrl, Product.class);
	}

	public Product insert(Product product) {
		final String productUrl = PRODUCT_SERVICE_URL;
		return restTemplate.postForObject(productUrl, product, Product.class);
	}

	public Product update(Product product) {
		final String productUrl = PRODUCT_SERVICE_URL + "/" + "update";
		return restTemplate.postForObject(productUrl, product, Product.class);
	}

	public boolean delete(Integer id) {
		final String productUrl = PRODUCT_SERVICE_URL + "/" + "delete" + "/" + id;
		// Deletion is a GET; an empty reply body throws NullPointerException at booleanValue.
		return restTemplate.getForObject(productUrl, Boolean.class).booleanValue();
	}

	@SuppressWarnings("rawtypes")
	public DataTablesResponse<Product> findProductsByBranchId(Integer branchId, DataTablesRequest request) {
		// The branch, menu and category queries share the ".../find-all/{kind}/{id}" shape; the
		// raw response class gives the converter no row type.
		final String productUrl = PRODUCT_SERVICE_URL + "/" + "find-all" + "/" + "branch" + "/" + branchId;
		return restTemplate.postForObject(productUrl, request, DataTablesResponse.class);
	}

	@SuppressWarnings("rawtypes")
	public DataTablesResponse<Product> findProductsByMenuId(Integer menuId, DataTablesRequest request) {
		final String productUrl = PRODUCT_SERVICE_URL + "/" + "find-all" + "/" + "menu" + "/" + menuId;
		return restTemplate.postForObject(productUrl, request, DataTablesResponse.class);
	}

	@SuppressWarnings("rawtypes")
	public DataTablesResponse<Product> findProductsByCategoryId(Integer categoryId, DataTablesRequest request) {
		final String productUrl = PRODUCT_SERVICE_URL + "/" + "find-all" + "/" + "category" + "/" + categoryId;
		return restTemplate.postForObject(productUrl, request, DataTablesResponse.class);
	}

	public Long countTotalProductsByBranchId(Integer branchId) {
		final String productUrl = PRODUCT_SERVICE_URL + "/" + "count-products" + "/" + "branch" + "/" + branchId;
		// The Long is returned boxed, so an empty reply body gives null rather than an exception.
		return restTemplate.getForObject(productUrl, Long.class);
	}
	
	public Collection<Product> findProducts(boolean noCache, Integer offset, Integer limit, Integer branchId, Integer menuId,
			Integer categoryId, String excludeFields, Integer active, Integer archive, String startsWith) throws Exception {
		final StringBuilder productQueryParametersUrl = new StringBuilder(PRODUCT_SERVICE_API_URL);
				
		// LinkedMultiValueMap keeps insertion order, so the parameters appear in the URL in the
		// order they are added below; noCache is always sent.
		final MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
		queryParams.add("noCache", String.valueOf(noCache));
		if (offset != null) {
			queryParams.add("offset", String.valueOf(offset));
		}
		if (limit != null) {
			queryParams.add("limit", String.valueOf(limit));
		}
		if (branchId != null) {
			queryParams.add("branchID", String.valueOf(branchId));
		}
		if (menuId != null) {
			queryParams.add("menuID", String.valueOf(menuId));
		}		
		if (categoryId != null) {
			queryParams.add("categoryID", String.valueOf(categoryId));
		}
		// hasText skips null, empty and whitespace-only values. The value is form-encoded here,
		// with spaces as '+', because the URI is later built as already encoded.
		if (StringUtils.hasText(excludeFields)) {
			queryParams.add("excludeFields", URLEncoder.encode(excludeFields, "UTF-8"));
		}
		if (active != null) {
			queryParams.add("active", String.valueOf(active));
		}
		if (archive != null) {
			queryParams.add("archive", String.valueOf(archive));
		}
		// Unlike excludeFields, an empty startsWith is still sent, as "startsWith=".
		if (startsWith != null) {
			queryParams.add("startsWith", URLEncoder.encode(startsWith, "UTF-8"));
		}		
		
		// With noCache false, offset 0, limit 20, branchId 5 and excludeFields "a,b", the URI is
		// ".../api/v1/products?noCache=false&offset=0&limit=20&branchID=5&excludeFields=a%2Cb".
		// build(true) rejects any value that holds characters not allowed in an encoded URI.
		final UriComponents productUriComponents = UriComponentsBuilder.fromHttpUrl(productQueryParametersUrl.toString()).queryParams(queryParams).build(true);
		// The URI is passed to RestTemplate as built, with its values already encoded.
		// Fixed-size list backed by the response array.
		return Arrays.asList(restTemplate.getForObject(productUriComponents.toUri(), Product[].class));
	}
}
