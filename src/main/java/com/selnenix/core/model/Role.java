package com.selnenix.core.model;

/**
 * A user role; only received whole.
 */
public class Role extends Persistable {
}
