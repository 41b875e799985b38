package com.selnenix.core.model;

/**
 * A named template of a company; only sent and received whole.
 */
public class CompanyTemplate extends Persistable {
}
