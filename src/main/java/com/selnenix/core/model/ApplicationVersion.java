package com.selnenix.core.model;

/**
 * A released app version; only sent and received whole.
 */
public class ApplicationVersion extends Persistable {
}
