/*
 * Sends opening-hour and time-slot changes for a branch to the remote service and returns what it
 * stores, with one HTTP call per method through the injected RestTemplate. Single-slot methods
 * post and return a DayTimeSlot. Batch methods post a whole collection and return the response
 * array as a fixed-size list. The opening-time methods post a DayOpeningTime whose fields carry
 * the branch and order type.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.DayOpeningTime;
import com.selnenix.core.model.DayTimeSlot;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

public class DayOpeningTimeService {
	
	
	
    private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}


    public DayTimeSlot insertDayTimeSlot(DayTimeSlot dayTimeSlot) {
    	
    	return restTemplate.postForObject("https://api.foodshop.example/rest/dayopeningtime/insert-daytimeslot", dayTimeSlot, DayTimeSlot.class);
   }
    
    
    
    public Collection<DayOpeningTime> insertDayOpeningTimesByBranchIdAndOrderType(DayOpeningTime dayOpeningTime) {

        return Arrays.asList(restTemplate.postForObject("https://api.foodshop.example/rest/dayopeningtime/insert-dayopeningtimes-by-branchid-and-ordertype", dayOpeningTime, DayOpeningTime[].class));
    }
    
    
    
    public Collection<DayTimeSlot> insertDayTimeSlots(Collection<DayTimeSlot> dayTimeSlots) {

        return Arrays.asList(restTemplate.postForObject("https://api.foodshop.example/rest/dayopeningtime/insert-daytimeslots", dayTimeSlots, DayTimeSlot[].class));
    }
    
    
    public DayTimeSlot updateDayTimeSlot(DayTimeSlot dayTimeSlot) {
    	
    	return restTemplate.postForObject("https://api.foodshop.example/rest/dayopeningtime/update-daytimeslot", dayTimeSlot, DayTimeSlot.class);
   }
    
    
    public Collection<DayTimeSlot> updateDayTimeSlots(Collection<DayTimeSlot> dayTimeSlots) {

        return Arrays.asList(restTemplate.postForObject("https://api.foodshop.example/rest/dayopeningtime/update-daytimeslots", dayTimeSlots, DayTimeSlot[].class));
    }
    
    
    /**
     * Deletion is requested with a GET on a path ending in the slot id, and the Boolean in the
     * response body is returned as the result.
     */
    public boolean deleteDayTimeSlot(Integer dayTimeSlotId) {
    	String url = "https://api.foodshop.example/rest/dayopeningtime/delete-timeslot/"+dayTimeSlotId;
    	return restTemplate.getForObject(url, Boolean.class);
    }
    
    
    
    /**
     * Although it only reads, it posts a DayOpeningTime as the body, so the branch and order type
     * must be set on that object.
     */
    public Collection<DayOpeningTime> findDayOpeningTimesByBranchIdAndOrderType(DayOpeningTime dayOpeningTime) {
    	
        return Arrays.asList(restTemplate.postForObject("https://api.foodshop.example/rest/dayopeningtime/find-dayopeningtimes-by-branchid-and-ordertype", dayOpeningTime, DayOpeningTime[].class));
    }
    
    

}
