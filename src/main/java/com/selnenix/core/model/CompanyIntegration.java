package com.selnenix.core.model;

/**
 * An integration of a company; only received whole as part of Company.
 */
public class CompanyIntegration extends Persistable {
}
