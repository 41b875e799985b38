/*
 * Wraps the branch endpoints of a remote REST API through an injected RestTemplate that
 * setRestTemplate must supply before any call. Some methods build the URL with
 * UriComponentsBuilder from a query map; others concatenate query strings by hand. The
 * delivery-zone, geolocation, cuisine, name and business-category lookups choose query parameters
 * from their arguments, and most of them append a fixed excludeFields list to the request. Create
 * and update wrap the branch in request objects. Each list method returns a fixed-size list backed
 * by the response array.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Branch;
import com.selnenix.core.request.api.v1.CreateBranchRequest;
import com.selnenix.core.request.api.v1.UpdateBranchRequest;
import com.selnenix.core.util.CommonUtil;
import com.google.android.gms.maps.model.LatLng;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class BranchService {

	/**
	 * Injected through setRestTemplate; every method uses it, so it must be set before the first
	 * call.
	 */
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
    public Integer countBranches(final Integer companyID) {
    	   	
    	StringBuilder branchesCountUrl = new StringBuilder("https://api.backend.example/api/v1");
    	
    	branchesCountUrl.append("/branches/count");
    	
    	MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
    	
    	// A null companyID leaves the URL as /branches/count with no query string.
    	if(companyID != null) {
    		params.add("companyID", String.valueOf(companyID));
    	}
    	
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(branchesCountUrl.toString()).queryParams(params).build();
    	
       	Integer branchesCount = restTemplate.getForObject(uriComponents.toUri(), Integer.class);
    	
    	return branchesCount;
    }
	
	/**
	 * The overloads differ by argument order: this one always sends noCache as true or false,
	 * while the other sends excludeFields and passes its URI through CommonUtil.getDecodeUrl.
	 */
	public Branch findBranchByID(final boolean noCache, final Integer branchID) throws Exception {

    	StringBuilder branchUrl = new StringBuilder("https://api.backend.example/api/v1");
    	
    	// The ID is appended as text, so branch 12 with noCache false gives
    	// /branches/12?noCache=false.
    	branchUrl.append("/branches/" + branchID);
		    	
    	MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
    	
    	params.add("noCache", String.valueOf(noCache));
    	
    	UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(branchUrl.toString()).queryParams(params).build();
    	
    	Branch branch = restTemplate.getForObject(uriComponents.toUri(), Branch.class);
       	
    	return branch;
	}
	
	public Branch findBranchByID(final Integer branchID, final String excludeFields) throws Exception {
    	
    	StringBuilder branchUrl = new StringBuilder("https://api.backend.example/api/v1");
    	
    	branchUrl.append("/branches/" + branchID);
		    	
    	MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
    	
    	params.add("excludeFields", excludeFields);
    	
    	UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(branchUrl.toString()).queryParams(params).build();
    	
    	Branch branch = restTemplate.getForObject(CommonUtil.getDecodeUrl(
        		uriComponents.toUri()), Branch.class);
       	
    	return branch;
	}
          
    public Collection<Branch> findBranches(boolean noCache, MultiValueMap<String, String> params) {
    	
            	
        // The caller's map is modified: it gains a noCache entry, and reusing the same map for a
        // second call adds a second noCache value.
        params.add("noCache", String.valueOf(noCache));
        
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl("https://api.backend.example/api/v1/branches").queryParams(params).build();
        
       	Branch[] branches = restTemplate.getForObject(uriComponents.toUri(), Branch[].class);
    	
       	Collection<Branch> branchCollection = Arrays.asList(branches);
	         	    	
    	return branchCollection;
    }
    
    /**
     * Unlike findBranches, this method adds nothing to the caller's map before sending it to
     * /branches/search.
     */
    public Collection<Branch> searchBranches(MultiValueMap<String, String> params) {
    	
    	StringBuilder branchUrl = new StringBuilder("https://api.backend.example/api/v1");
    	
    	branchUrl.append("/branches/search");
    	
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(branchUrl.toString()).queryParams(params).build();
    	
       	Branch[] branches = restTemplate.getForObject(uriComponents.toUri(), Branch[].class);
    	
       	Collection<Branch> branchCollection = Arrays.asList(branches);
	         	    	
    	return branchCollection;
    }

	public Branch createBranch(Branch branch) {
    	    	
    	CreateBranchRequest createBranchRequest = new CreateBranchRequest();
    	
    	createBranchRequest.setBranch(branch);
    	
    	// Returns the server's copy of the branch, not the argument.
    	branch = restTemplate.postForObject("https://api.backend.example/api/v1/branches", createBranchRequest, Branch.class);
    	
    	return branch;
    }
	
	public void deleteBranchByID(Integer branchID) {
    	    	
    	StringBuilder branchUrl = new StringBuilder("https://api.backend.example/api/v1");
    	
    	branchUrl.append("/branches/" + branchID);
		    	
    	restTemplate.delete(branchUrl.toString());
    	
    }
	
	public void updateBranch(Branch branch){
		    	
    	UpdateBranchRequest updateBranchRequest = new UpdateBranchRequest();
    	
    	updateBranchRequest.setBranch(branch);
    	
    	restTemplate.put("https://api.backend.example/api/v1/branches", updateBranchRequest, Branch.class);		
    }
	
	/**
	 * The delivery-zone type picks which location fields go into the query. Values are
	 * concatenated unencoded, so a null city or area is sent as "null", and a null type throws
	 * NullPointerException at the first equals.
	 */
	public Collection<Branch> getBranchesWithDeliveryZoneType(String deliveryZoneType, String zipcode, String zipcode2, String city, String area, int companyID, int limit, int offset) throws Exception{
		
		String ENDPOINT = "";
		
		Branch[] branchesResponse = null;	

		Collection<Branch> branches = null;

		if(deliveryZoneType.equals("CITYAREA")){

			ENDPOINT = "https://api.backend.example/api/v1/branches?city=" + city + "&area=" + area + "&type=CITYAREA&companyID=" + companyID + "&limit=" + limit + "&offset=" + offset;

		}else if(deliveryZoneType.equals("ZIPCODE2")){

			ENDPOINT = "https://api.backend.example/api/v1/branches?zipcode2=" + zipcode2 + "&type=ZIPCODE2&companyID=" + companyID + "&limit=" + limit + "&offset=" + offset;

		}else if(deliveryZoneType.equals("ZIPCODE")){

			// E.g. ("ZIPCODE", "1234", …, companyID 5, limit 10, offset 0) gives
			// ?zipcode=1234&type=ZIPCODE&companyID=5&limit=10&offset=0.
			ENDPOINT = "https://api.backend.example/api/v1/branches?zipcode=" + zipcode + "&type=ZIPCODE&companyID=" + companyID + "&limit=" + limit + "&offset=" + offset;

		}else if(deliveryZoneType.equals("CITYPOLYGON") || deliveryZoneType.equals("POLYGON") || deliveryZoneType.equals("RADIUS_KILOMETRES") || deliveryZoneType.equals("RADIUS_MILES")){

			ENDPOINT = "https://api.backend.example/api/v1/branches?companyID=" + companyID + "&limit=" + limit + "&offset=" + offset;

			// In this paged version, only the four geometric types add excludeFields; the other
			// cases send no such parameter.
			ENDPOINT += "&excludeFields=taxes,promoCodeDiscountRules,reviews,branchIntegrations,paymentMethods,dayOpeningTimes,dateOpeningTimes,spreedly,paypal,stripe,braintree";

		}else{

			// Any unlisted type, including a different case such as "zipcode", ends up here with
			// only company and paging filters, because equals is case-sensitive.
			ENDPOINT = "https://api.backend.example/api/v1/branches?companyID=" + companyID + "&limit=" + limit + "&offset=" + offset;

		}
		
		branchesResponse = restTemplate.getForObject(ENDPOINT, Branch[].class);
		
        branches = Arrays.asList(branchesResponse);
        
		return branches;
	}
	
	/**
	 * Unpaged counterpart of the method above: no limit or offset is sent, excludeFields is added
	 * for every type, and only the ZIPCODE2 case also sends active=1&archive=0.
	 */
	public Collection<Branch> getBranchesWithDeliveryZoneType(String deliveryZoneType, String zipcode, String zipcode2, String city, String area, int companyID) throws Exception{
		
		String ENDPOINT = "";
		
		Branch[] branchesResponse = null;	

		Collection<Branch> branches = null;

		if(deliveryZoneType.equals("CITYAREA")){

			ENDPOINT = "https://api.backend.example/api/v1/branches?city=" + city + "&area=" + area + "&type=CITYAREA&companyID=" + companyID;

		}else if(deliveryZoneType.equals("ZIPCODE2")){

			ENDPOINT = "https://api.backend.example/api/v1/branches?zipcode2=" + zipcode2 + "&type=ZIPCODE2&companyID=" + companyID + "&active=1&archive=0";

		}else if(deliveryZoneType.equals("ZIPCODE")){

			ENDPOINT = "https://api.backend.example/api/v1/branches?zipcode=" + zipcode + "&type=ZIPCODE&companyID=" + companyID;

		}else if(deliveryZoneType.equals("CITYPOLYGON") || deliveryZoneType.equals("POLYGON") || deliveryZoneType.equals("RADIUS_KILOMETRES") || deliveryZoneType.equals("RADIUS_MILES")){

			// Geometric and unknown types produce the same company-only URL here, since this
			// method takes no coordinates.
			ENDPOINT = "https://api.backend.example/api/v1/branches?companyID=" + companyID;

		} else {

			ENDPOINT = "https://api.backend.example/api/v1/branches?companyID=" + companyID;

		}

		ENDPOINT += "&excludeFields=taxes,promoCodeDiscountRules,reviews,branchIntegrations,paymentMethods,dayOpeningTimes,dateOpeningTimes,spreedly,paypal,stripe,braintree";

		branchesResponse = restTemplate.getForObject(ENDPOINT, Branch[].class);
		
        branches = Arrays.asList(branchesResponse);
        
		return branches;
	}
	
	public Collection<Branch> getBranchesWithGeoLocation(String deliveryZoneType, double latitude, double longitude, int companyID) throws Exception{
		
		String ENDPOINT = null;
		
		Branch[] branchesResponse = null;	

		Collection<Branch> branches = null;
		
		// Only the four geometric types send coordinates, and the type string itself becomes the
		// type parameter; any other type drops latitude and longitude.
		if(deliveryZoneType.equals("CITYPOLYGON") || deliveryZoneType.equals("POLYGON") || deliveryZoneType.equals("RADIUS_KILOMETRES") || deliveryZoneType.equals("RADIUS_MILES")){

			// Doubles print through Double.toString, e.g. latitude 51.5 and longitude -0.12 give
			// latitude=51.5&longitude=-0.12.
			ENDPOINT = "https://api.backend.example/api/v1/branches?latitude=" + latitude + "&longitude=" + longitude + "&type=" + deliveryZoneType + "&companyID=" + companyID;

		} else {
			
			ENDPOINT = "https://api.backend.example/api/v1/branches?companyID=" + companyID;
		}
		
		// Appended on both paths, so this lookup always sends excludeFields.
		ENDPOINT += "&excludeFields=taxes,promoCodeDiscountRules,reviews,branchIntegrations,paymentMethods,dayOpeningTimes,dateOpeningTimes,spreedly,paypal,stripe,braintree";

		branchesResponse = restTemplate.getForObject(ENDPOINT, Branch[].class);
		
        branches = Arrays.asList(branchesResponse);
        
		return branches;
	}
		
	public Collection<Branch> getBranchesWithCuisines(Integer companyID, String type, String cuisineType, String city, String area, LatLng latLng) throws Exception{
		
		String ENDPOINT = null;
		
		Branch[] branchesResponse = null;	
		
		Collection<Branch> branches = null;
		
		// With a location, the coordinates are sent along with city and area; without one, only
		// city and area are sent. Type and cuisineType are concatenated unencoded, so null values
		// go out as "null".
		if(latLng != null){
			
			ENDPOINT = "https://api.backend.example/api/v1/branches?latitude=" + latLng.latitude + "&longitude=" + latLng.longitude + "&city=" + city + "&area=" + area + "&type=" + type + "&companyID=" + companyID + "&cuisinetype=" + cuisineType;

		}else{
			
			ENDPOINT = "https://api.backend.example/api/v1/branches?city=" + city + "&area=" + area + "&type=" + type + "&companyID=" + companyID + "&cuisinetype=" + cuisineType;
		}
		
		ENDPOINT += "&excludeFields=taxes,promoCodeDiscountRules,reviews,branchIntegrations,paymentMethods,dayOpeningTimes,dateOpeningTimes,spreedly,paypal,stripe,braintree";

		branchesResponse = restTemplate.getForObject(ENDPOINT, Branch[].class);
			
        branches = Arrays.asList(branchesResponse);
        
		return branches;
	}
	
	public Collection<Branch> getBranchesWithName(Integer companyID, String name) throws Exception{
		
		String ENDPOINT = null;
		
		Branch[] branchesResponse = null;	
		
		Collection<Branch> branches = null;
		
		// The name is URL-encoded, and the URL is sent as a URI so it is not expanded as a template.
		ENDPOINT = "https://api.backend.example/api/v1/branches?companyID=" + companyID + "&name=" + URLEncoder.encode(String.valueOf(name), "UTF-8");
		
		ENDPOINT += "&excludeFields=taxes,promoCodeDiscountRules,reviews,branchIntegrations,paymentMethods,dayOpeningTimes,dateOpeningTimes,spreedly,paypal,stripe,braintree";
			
		branchesResponse = restTemplate.getForObject(URI.create(ENDPOINT), Branch[].class);
			
        branches = Arrays.asList(branchesResponse);
        
		return branches;
	}
	
	public Collection<Branch> findBranchesByCompanyId(Integer companyId) throws Exception {
		
		// This lookup uses the /rest/branch/company path instead of the /api/v1 base used
		// elsewhere in the class.
		String ENDPOINT = "https://api.backend.example/rest/branch/company/" + companyId;
    	
       	Branch[] branchesResponse = restTemplate.getForObject(ENDPOINT, Branch[].class);
    	
        Collection<Branch> branches = Arrays.asList(branchesResponse);
               	
    	return branches;
	}
	
	public Collection<Branch> findFirstBranches(Integer companyID) throws Exception {
		
		// limit=1 and offset=0 request only the first record, together with the same active and
		// archive values that the unpaged ZIPCODE2 lookup sends.
		String ENDPOINT = "https://api.backend.example/api/v1/branches?companyID=" + companyID + "&limit=1&offset=0&active=1&archive=0";
		
       	Branch[] branchesResponse = restTemplate.getForObject(ENDPOINT, Branch[].class);
    	
        Collection<Branch> branches = Arrays.asList(branchesResponse);
               	
    	return branches;
	}
	
	public Collection<Branch> getBranchesWithBusinessCategoryId(Integer companyID, Integer businessCategoryID) throws Exception{
		
		String ENDPOINT = null;
		
		Branch[] branchesResponse = null;	
			
		Collection<Branch> branches = null;
		
		// Both IDs are concatenated as is, so a null businessCategoryID is sent as
		// businessCategoryID=null.
		ENDPOINT = "https://api.backend.example/api/v1/branches?companyID=" + companyID + "&businessCategoryID=" + businessCategoryID
				+ "&active=1&archive=0";
		
		ENDPOINT += "&excludeFields=taxes,promoCodeDiscountRules,reviews,branchIntegrations,paymentMethods,dayOpeningTimes,dateOpeningTimes,spreedly,paypal,stripe,braintree";
				
		branchesResponse = restTemplate.getForObject(ENDPOINT, Branch[].class);
			
        branches = Arrays.asList(branchesResponse);
        
		return branches;
	}
}
