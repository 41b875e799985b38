package com.selnenix.core.model;

/**
 * Links a branch to a cuisine type; only sent and received whole.
 */
public class StoreCuisineType extends Persistable {
}
