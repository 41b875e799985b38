/*
 * Forwards user and role operations to backend REST endpoints through the injected RestTemplate
 * and returns each deserialized reply unchanged. Ids are appended to the URL path, while users,
 * usernames and paging requests travel as POST bodies. setRestTemplate must be called before any
 * request, since the field starts null.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Role;
import com.selnenix.core.model.User;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.web.client.RestTemplate;

public class UserService {
	
	private RestTemplate restTemplate;

	public UserService(){}

	// setter
	public void setRestTemplate(RestTemplate restTemplate){
		this.restTemplate = restTemplate;
	}

	public User findById(Integer id) {
		String url = "https://v1s-api.backend.example/rest/user/"+id;
		User result = (User) restTemplate.getForObject(url, User.class);
		return result;
	}
	
	public User insert(User userObject) {
		String url = "https://v1s-api.backend.example/rest/user";
		User result = (User) restTemplate.postForObject(url, userObject, User.class);
		return result;
	}

	public User update(User userObject) {
		String url = "https://v1s-api.backend.example/rest/user/update";
		User result = (User) restTemplate.postForObject(url, userObject, User.class);
		return result;
	}

	public boolean delete(Integer id) {
		String url = "https://v1s-api.backend.example/rest/user/delete/"+id;
		// Deletion is a GET to /delete/{id}. The Boolean body is unboxed, so an empty body throws
		// instead of returning false.
		boolean result = (boolean) restTemplate.getForObject(url, Boolean.class);
		return result;
	}

	public DataTablesResponse<User> findAll(DataTablesRequest request) {
		String url = "https://v1s-api.backend.example/rest/user/find-all";
		// The cast is unchecked, so element types are not verified.
		DataTablesResponse<User> result = (DataTablesResponse<User>) restTemplate.postForObject(url, request, DataTablesResponse.class);
		return result;
	}
	
	public Collection<Role> findAllRoles() {
		String url = "https://v1s-api.backend.example/rest/user/find-all-roles";
		// The result is a fixed-size list backed by the received array.
		List<Role> list = Arrays.asList(restTemplate.getForObject(url, Role[].class));
		return list;
	}

	public User authenticateUser(User user) {
		String url = "https://v1s-api.backend.example/rest/user/authenticate-user";
		// Returns whatever User the backend sends back for the posted credentials.
		User res = (User) restTemplate.postForObject(url, user, User.class);
		return res;
	}
	
	public boolean checkUsernameExists(String username) {
		String url = "https://v1s-api.backend.example/rest/user/check-username-exists";
		// The username is posted as the raw body, and the Boolean reply is unboxed.
		boolean res = (boolean) restTemplate.postForObject(url, username, Boolean.class);
		return res;
	}
}
