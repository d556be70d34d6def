package com.zentezo.vending.core;

/**
 * What a BillingCallback sends: a request whose body is its toString.
 */
public interface BillingPayload {
}
