/*
 * Declares the hooks through which a product is validated, prepared, updated, stopped or replaced
 * by a stub. It holds no state and leaves the order of calls to its caller. getIsStarted lets the
 * caller tell a first start from a later one and decide whether to stop before stubbing.
 */
package com.calbeno.xm.sdk.common.product;

import android.app.Application;

import com.calbeno.xm.sdk.common.configuration.IConfiguration;

/**
 * The life cycle Core drives each product through. On a start, Core asks every product whether the
 * configuration holds a valid section for it (validateConfig). A product with one is prepared on
 * its first start (prepareProduct) and updated on later ones (completeProductInitialization), and
 * then asked to log its features. A product without one gets its stub instance (initStubInstance),
 * after being stopped if it was running.
 */
public interface Product {
    /**
     * Receives the configuration as raw JSON text.
     */
    boolean validateConfig(String json);

    /**
     * @return false when the product could not be prepared
     */
    boolean prepareProduct(Application application, IConfiguration configuration);

    /**
     * Receives both configurations so that a product can compare the old one with the new.
     */
    void completeProductInitialization(Application application, IConfiguration oldConfig, IConfiguration newConfig);

    boolean getIsStarted();

    void resetProductState();

    void initStubInstance();

    void logFeatures(Application application, IConfiguration configuration);

    void stopProduct();
}
