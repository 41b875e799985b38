package com.selnenix.core.model;

/**
 * A back-office user; only sent and received whole.
 */
public class User extends Persistable {
}
