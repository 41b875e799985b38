package com.selnenix.core.model;

/**
 * A zip code of the second geo table; only received whole.
 */
public class ZipCode2 extends Persistable {
}
