/*
 * Asks the backend whether a branch is serving right now, by POSTing a DTO built from the
 * arguments and reading back a Boolean; setRestTemplate must be called first.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.dto.IsBranchServingNowDTO;

import org.springframework.web.client.RestTemplate;

public class OpeningTimeService {
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Boolean isBranchServingNow(Integer branchID, String orderType, Integer minutesBefore,
			String timeZoneId) throws Exception {

		IsBranchServingNowDTO isBranchServingNowDTO = new IsBranchServingNowDTO();
		isBranchServingNowDTO.setBranchId(branchID);
		isBranchServingNowDTO.setOrderType(orderType);
		// minutesBefore is sent as the DTO's minutes-before-close value.
		isBranchServingNowDTO.setMinsBeforeClose(minutesBefore);
		isBranchServingNowDTO.setTimeZoneId(timeZoneId);
		
		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/openingtimes/serving-now");

		// Returns null rather than false if the response has no body.
		return this.restTemplate.postForObject(builder.toString(), isBranchServingNowDTO, Boolean.class);
	}

}
