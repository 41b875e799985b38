package com.selnenix.core.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Sends text messages through the SMS gateway. Callers build it with new and set nothing, so it
 * makes its own RestTemplate.
 */
public class MobilinkService {

    private final String SMS_SERVICE_URL = "https://api.sms-gateway.example/api/v1/sms";

    /**
     * A RestTemplate can be shared by threads once it is built, so this one instance serves every
     * send.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Posts {"phone", "message"} as JSON on a thread of its own and returns at once, so it may be
     * called from the UI thread. The future gives true when the gateway answered 2xx, false when
     * the call failed.
     */
    public Future<Boolean> sendSMS(final String phone, final String message) {
        FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A fresh map per call, so concurrent sends never share a body.
                Map<String, String> body = new HashMap<String, String>();
                body.put("phone", phone);
                body.put("message", message);
                try {
                    restTemplate.postForObject(SMS_SERVICE_URL, body, String.class);
                    return true;
                } catch (RestClientException e) {
                    // Only RestClientException is caught here. Any other runtime exception ends
                    // the task, and get() throws it wrapped in an ExecutionException.
                    e.printStackTrace();
                    return false;
                }
            }
        });
        // Each message starts a new thread of its own, and nothing limits how many run at once.
        new Thread(task).start();
        return task;
    }

}
