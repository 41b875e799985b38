package com.selnenix.core.model;

/**
 * A zip code of the geo database; only received whole.
 */
public class ZipCode extends Persistable {
}
