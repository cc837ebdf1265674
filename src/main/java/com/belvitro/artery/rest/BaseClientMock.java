package com.belvitro.artery.rest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for mock REST clients; logs which mock is used for which api.
 */
public abstract class BaseClientMock {

    /**
     * The logger is created from the concrete subclass, so each mock logs under its own name.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    public BaseClientMock(Class<?> mockedClass) {
        log.info("Using Mock {} for api {}", this.getClass().getName(), mockedClass.getName());
    }


}
