package it.rentaria.mtalk.bean;

/**
 * Customer category of an account, one constant per kind.
 */
public enum MnetAccountType {
  PRIVATE, // Private customer.
  COMPANY, // Business customer.
  ASSOCIATION // Association.
}
