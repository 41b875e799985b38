package com.selnenix.core.model;

/**
 * A store sign-up form; only passed on whole to the mail service.
 */
public class StoreSignUpDetails extends Persistable {
}
