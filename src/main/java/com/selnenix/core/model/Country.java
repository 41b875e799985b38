package com.selnenix.core.model;

/**
 * A country; only sent and received whole.
 */
public class Country extends Persistable {
}
