package com.selnenix.core.model;

/**
 * A driver sign-up form; only passed on whole to the mail service.
 */
public class BecomeADriverSignUpDetails extends Persistable {
}
