package com.selnenix.core.model;

/**
 * A password reset token; the app only checks that one came back.
 */
public class CustomerPasswordResetToken extends Persistable {
}
