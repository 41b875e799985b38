/*
 * Sends text messages to two remote phone-notification endpoints with HTTP PUT through the
 * injected RestTemplate, which must be set first. Neither call returns a value, so a caller learns
 * of a failure only through a thrown exception.
 */
package com.selnenix.core.service;

import org.springframework.web.client.RestTemplate;

public class PhoneNotifyService {

	private RestTemplate restTemplate;

	private final String PHONE_NOTIFY_SERVICE_URL = "https://api.backend.example/rest/phone-notify";

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public void notifyPhoneMailBox(String message) throws Exception {
		final String phoneNotifyUrl = PHONE_NOTIFY_SERVICE_URL + "/" + "notify-mailbox-check";
		restTemplate.put(phoneNotifyUrl, message);
	}

	public void notifyPhoneFaxMachine(String message) throws Exception {
		final String phoneNotifyUrl = PHONE_NOTIFY_SERVICE_URL + "/" + "notify-fax-check";
		restTemplate.put(phoneNotifyUrl, message);
	}

}
