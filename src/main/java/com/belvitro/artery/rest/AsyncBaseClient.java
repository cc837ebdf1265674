package com.belvitro.artery.rest;

/**
 * Abstract base class for REST clients to remote services.
 */
public abstract class AsyncBaseClient {

}
