/*
 * Forwards email-notification requests to a remote email-sender REST service. Each public method
 * copies its arguments into a request DTO and PUTs it to its own endpoint, returning nothing. The
 * only shared state is the RestTemplate injected through setRestTemplate, which must be set before
 * any send call. Five order methods share SendOrderToCustomerDTO and differ only in the endpoint
 * path, so no message text is built here. No result is read back, and a failure reaches the caller
 * only as an exception thrown by the RestTemplate.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.SendBecomeADriverSignUpDetailsToClientDTO;
import com.selnenix.core.dto.SendCustomerResetPasswordDTO;
import com.selnenix.core.dto.SendOrderToBluePlusDTO;
import com.selnenix.core.dto.SendOrderToClientDTO;
import com.selnenix.core.dto.SendOrderToCustomerDTO;
import com.selnenix.core.dto.SendPasswordDTO;
import com.selnenix.core.dto.SendRegisterDetailsToCustomerDTO;
import com.selnenix.core.dto.SendStoreSignUpDetailsToClientDTO;
import com.selnenix.core.dto.SendUserResetPasswordDTO;
import com.selnenix.core.model.BecomeADriverSignUpDetails;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.model.StoreSignUpDetails;
import com.selnenix.core.model.User;

import java.util.Locale;

import org.springframework.web.client.RestTemplate;

/**
 * Holds no state besides the RestTemplate, which is thread-safe once configured, so one instance
 * may serve concurrent callers.
 */
public class EmailSenderService {

    /**
     * Set only through the setter and null until then; every send method dereferences it, so
     * calling one before injection throws NullPointerException.
     */
    private RestTemplate restTemplate;

    /**
     * Replacing the template later affects every send made after the call, since no method keeps
     * its own reference.
     */
    public void setRestTemplate(final RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * The locale travels in the request body next to company, branch and customer; nothing here
     * formats any text with it.
     */
    public void sendPassword(Customer customer, Company company, Branch branch, Locale customerLocale) {
        final SendPasswordDTO sendPasswordDTO = new SendPasswordDTO();
        sendPasswordDTO.setCompany(company);
        sendPasswordDTO.setBranch(branch);
        sendPasswordDTO.setCustomer(customer);
        sendPasswordDTO.setLocale(customerLocale);
        // RestTemplate.put discards any response body; with the default error handler a 4xx or 5xx
        // reply raises a RestClientException subclass, which propagates unchanged because no
        // method in this class catches anything.
        restTemplate.put("https://api.food-shop.example/rest/email-sender/send-password", sendPasswordDTO);
    }

    /**
     * The resetHash argument is stored as-is in the DTO's reset-password-URL field; no URL is
     * assembled here, so whatever string the caller passes is exactly what the remote service
     * receives.
     */
    public void sendCustomerResetPassword(Customer customer, Company company, Branch branch, String resetHash, Locale customerLocale) throws Exception {
        final SendCustomerResetPasswordDTO sendCustomerResetPasswordDTO = new SendCustomerResetPasswordDTO();
        sendCustomerResetPasswordDTO.setCompany(company);
        sendCustomerResetPasswordDTO.setBranch(branch);
        sendCustomerResetPasswordDTO.setCustomer(customer);
        sendCustomerResetPasswordDTO.setResetPasswordUrl(resetHash);
        sendCustomerResetPasswordDTO.setLocale(customerLocale);
        restTemplate.put("https://api.food-shop.example/rest/email-sender/send-customer-reset-password", sendCustomerResetPasswordDTO);
    }

    /**
     * Unlike the customer variant this carries only the user, the hash and the locale, with no
     * company or branch, and goes to the user reset endpoint.
     */
    public void sendUserResetPassword(User user, String resetHash, Locale locale) {
        final SendUserResetPasswordDTO sendUserResetPasswordDTO = new SendUserResetPasswordDTO();
        sendUserResetPasswordDTO.setUser(user);
        sendUserResetPasswordDTO.setResetPasswordUrl(resetHash);
        sendUserResetPasswordDTO.setLocale(locale);
        restTemplate.put("https://api.food-shop.example/rest/email-sender/send-user-reset-password", sendUserResetPasswordDTO);
    }

    /**
     * The path segment is registrationdetails as one word, unlike the hyphenated paths of the
     * other endpoints; it has to match the remote route character for character.
     */
    public void sendRegisterDetailsToCustomer(Customer customer, Company company, Branch branch, Locale customerLocale) {
        final SendRegisterDetailsToCustomerDTO sendRegisterDetailsToCustomerDTO = new SendRegisterDetailsToCustomerDTO();
        sendRegisterDetailsToCustomerDTO.setCompany(company);
        sendRegisterDetailsToCustomerDTO.setBranch(branch);
        sendRegisterDetailsToCustomerDTO.setCustomer(customer);
        sendRegisterDetailsToCustomerDTO.setLocale(customerLocale);
        restTemplate.put("https://api.food-shop.example/rest/email-sender/send-registrationdetails", sendRegisterDetailsToCustomerDTO);
    }

    /**
     * Customer and company locales are set on two distinct DTO fields and never merged here, so
     * the remote side receives both.
     */
    public void sendOrderToCustomer(ShoppingCart shoppingCart, Company company, Branch branch, Customer customer, CustomerOrder customerOrder, Locale customerLocale, Locale companyLocale) {
        final SendOrderToCustomerDTO sendOrderToCustomerDTO = new SendOrderToCustomerDTO();
        sendOrderToCustomerDTO.setShoppingCart(shoppingCart);
        sendOrderToCustomerDTO.setCompany(company);
        sendOrderToCustomerDTO.setBranch(branch);
        sendOrderToCustomerDTO.setCustomer(customer);
        sendOrderToCustomerDTO.setCustomerOrder(customerOrder);
        sendOrderToCustomerDTO.setCustomerLocale(customerLocale);
        sendOrderToCustomerDTO.setCompanyLocale(companyLocale);
        restTemplate.put("https://api.food-shop.example/rest/email-sender/send-order-to-customer", sendOrderToCustomerDTO);
    }

    /**
     * Same payload as sendOrderToCustomer; only the endpoint differs, so which order status the
     * mail reflects is decided solely by which of these methods the caller invokes.
     */
    public void sendPendingOrderToCustomer(ShoppingCart shoppingCart, Company company, Branch branch, Customer customer, CustomerOrder customerOrder, Locale customerLocale, Locale companyLocale) {
        final SendOrderToCustomerDTO sendOrderToCustomerDTO = new SendOrderToCustomerDTO();
        sendOrderToCustomerDTO.setShoppingCart(shoppingCart);
        sendOrderToCustomerDTO.setCompany(company);
        sendOrderToCustomerDTO.setBranch(branch);
        sendOrderToCustomerDTO.setCustomer(customer);
        sendOrderToCustomerDTO.setCustomerOrder(customerOrder);
        sendOrderToCustomerDTO.setCustomerLocale(customerLocale);
        sendOrderToCustomerDTO.setCompanyLocale(companyLocale);
        restTemplate.put("https://api.food-shop.example/rest/email-sender/send-pending-order-to-customer", sendOrderToCustomerDTO);
    }

    /**
     * The order payload is built by a separate copy of the same setter calls in each of the five
     * order methods, so a field added to SendOrderToCustomerDTO has to be set in all five to reach
     * every endpoint.
     */
    public void sendAcceptedOrderToCustomer(ShoppingCart shoppingCart, Company company, Branch branch, Customer customer, CustomerOrder customerOrder, Locale customerLocale, Locale companyLocale) {
        final SendOrderToCustomerDTO sendOrderToCustomerDTO = new SendOrderToCustomerDTO();
        sendOrderToCustomerDTO.setShoppingCart(shoppingCart);
        sendOrderToCustomerDTO.setCompany(company);
        sendOrderToCustomerDTO.setBranch(branch);
        sendOrderToCustomerDTO.setCustomer(customer);
        sendOrderToCustomerDTO.setCustomerOrder(customerOrder);
        sendOrderToCustomerDTO.setCustomerLocale(customerLocale);
        sendOrderToCustomerDTO.setCompanyLocale(companyLocale);
        restTemplate.put("https://api.food-shop.example/rest/email-sender/send-accepted-order-to-customer", sendOrderToCustomerDTO);
    }

    /**
     * No separate time parameter exists, so any adjusted time reaches the remote service only
     * through the objects passed in, most likely the CustomerOrder.
     */
    public void sendAcceptedOrderTimeAdjustedToCustomer(ShoppingCart shoppingCart, Company company, Branch branch, Customer customer, CustomerOrder customerOrder, Locale customerLocale, Locale companyLocale) {
        final SendOrderToCustomerDTO sendOrderToCustomerDTO = new SendOrderToCustomerDTO();
        sendOrderToCustomerDTO.setShoppingCart(shoppingCart);
        sendOrderToCustomerDTO.setCompany(company);
        sendOrderToCustomerDTO.setBranch(branch);
        sendOrderToCustomerDTO.setCustomer(customer);
        sendOrderToCustomerDTO.setCustomerOrder(customerOrder);
        sendOrderToCustomerDTO.setCustomerLocale(customerLocale);
        sendOrderToCustomerDTO.setCompanyLocale(companyLocale);
        restTemplate.put("https://api.food-shop.example/rest/email-sender/send-accepted-order-time-adjusted-to-customer", sendOrderToCustomerDTO);
    }

    /**
     * Like the other order notifications it sends the full cart, order and customer objects rather
     * than identifiers, so the body size grows with the cart.
     */
    public void sendRejectedOrderToCustomer(ShoppingCart shoppingCart, Company company, Branch branch, Customer customer, CustomerOrder customerOrder, Locale customerLocale, Locale companyLocale) {
        final SendOrderToCustomerDTO sendOrderToCustomerDTO = new SendOrderToCustomerDTO();
        sendOrderToCustomerDTO.setShoppingCart(shoppingCart);
        sendOrderToCustomerDTO.setCompany(company);
        sendOrderToCustomerDTO.setBranch(branch);
        sendOrderToCustomerDTO.setCustomer(customer);
        sendOrderToCustomerDTO.setCustomerOrder(customerOrder);
        sendOrderToCustomerDTO.setCustomerLocale(customerLocale);
        sendOrderToCustomerDTO.setCompanyLocale(companyLocale);
        restTemplate.put("https://api.food-shop.example/rest/email-sender/send-rejected-order-to-customer", sendOrderToCustomerDTO);
    }

    /**
     * The deliveryDateTime string goes into the DTO's lastOrderDate field unchanged, with no
     * parsing or validation; only one locale is sent, and the request goes to the
     * send-order-to-platform path.
     */
    public void sendOrderToBluePlus(ShoppingCart shoppingCart, Company company, Branch branch, Customer customer, CustomerOrder customerOrder, PaymentMethod paymentMethod, String deliveryDateTime, Locale locale) {
        final SendOrderToBluePlusDTO sendOrderToBluePlusDTO = new SendOrderToBluePlusDTO();
        sendOrderToBluePlusDTO.setShoppingCart(shoppingCart);
        sendOrderToBluePlusDTO.setCompany(company);
        sendOrderToBluePlusDTO.setBranch(branch);
        sendOrderToBluePlusDTO.setCustomer(customer);
        sendOrderToBluePlusDTO.setCustomerOrder(customerOrder);
        sendOrderToBluePlusDTO.setPaymentMethod(paymentMethod);
        sendOrderToBluePlusDTO.setLastOrderDate(deliveryDateTime);
        sendOrderToBluePlusDTO.setLocale(locale);
        restTemplate.put("https://api.food-shop.example/rest/email-sender/send-order-to-platform", sendOrderToBluePlusDTO);
    }

    /**
     * Takes the same inputs as sendOrderToBluePlus but wraps them in SendOrderToClientDTO and
     * sends them to the client endpoint; the two DTO types are distinct, so a change to one
     * payload does not carry over to the other.
     */
    public void sendOrderToClient(ShoppingCart shoppingCart, Company company, Branch branch, Customer customer, CustomerOrder customerOrder, PaymentMethod paymentMethod, String deliveryDateTime, Locale locale) {
        final SendOrderToClientDTO sendOrderToClientDTO = new SendOrderToClientDTO();
        sendOrderToClientDTO.setShoppingCart(shoppingCart);
        sendOrderToClientDTO.setCompany(company);
        sendOrderToClientDTO.setBranch(branch);
        sendOrderToClientDTO.setCustomer(customer);
        sendOrderToClientDTO.setCustomerOrder(customerOrder);
        sendOrderToClientDTO.setPaymentMethod(paymentMethod);
        sendOrderToClientDTO.setLastOrderDate(deliveryDateTime);
        sendOrderToClientDTO.setLocale(locale);
        restTemplate.put("https://api.food-shop.example/rest/email-sender/send-order-to-client", sendOrderToClientDTO);
    }

    /**
     * Takes no branch, only the sign-up details, the company and a locale.
     */
    public void sendBecomeADriverSignUpDetailsToClient(BecomeADriverSignUpDetails becomeADriverSignUpDetails, Company company, Locale locale) {
        final SendBecomeADriverSignUpDetailsToClientDTO sendBecomeADriverSignUpDetailsToClientDTO = new SendBecomeADriverSignUpDetailsToClientDTO();
        sendBecomeADriverSignUpDetailsToClientDTO.setBecomeADriverSignUpDetails(becomeADriverSignUpDetails);
        sendBecomeADriverSignUpDetailsToClientDTO.setCompany(company);
        sendBecomeADriverSignUpDetailsToClientDTO.setLocale(locale);
        restTemplate.put("https://api.food-shop.example/rest/email-sender/send-become-a-driver-details-to-client", sendBecomeADriverSignUpDetailsToClientDTO);
    }

    /**
     * Mirrors the driver sign-up method, with StoreSignUpDetails and its own endpoint.
     */
    public void sendStoreSignUpDetailsToClient(StoreSignUpDetails storeSignUpDetails, Company company, Locale locale) {
        final SendStoreSignUpDetailsToClientDTO sendStoreSignUpDetailsToClientDTO = new SendStoreSignUpDetailsToClientDTO();
        sendStoreSignUpDetailsToClientDTO.setStoreSignUpDetails(storeSignUpDetails);
        sendStoreSignUpDetailsToClientDTO.setCompany(company);
        sendStoreSignUpDetailsToClientDTO.setLocale(locale);
        restTemplate.put("https://api.food-shop.example/rest/email-sender/send-store-signup-details-to-client", sendStoreSignUpDetailsToClientDTO);
    }

}
