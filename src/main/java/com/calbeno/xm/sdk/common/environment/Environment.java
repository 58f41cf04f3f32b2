/*
 * Process-wide holder for the active environment settings. instance() creates the single
 * Environment lazily with double-checked locking; its constructor builds all eight environment
 * objects and selects the default type through setEnvironment, which picks the EU or non-EU
 * variant from CoreContext's datacenter. The static getAs* helpers route through instance() to
 * currentEnvironment.getTypedItem, so every lookup reflects whatever setEnvironment or
 * overrideEnvironmentFromConfig last chose.
 */
package com.calbeno.xm.sdk.common.environment;

import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.storyEngine.enums.Datacenters;

public class Environment {

    private static final Object MUTEX = new Object();
    /**
     * volatile makes the fully constructed object visible to threads that read it outside the
     * synchronized block in instance().
     */
    private static volatile Environment instance;

    public enum EnvTypes {
        DEV,
        QA,
        STAGING,
        PROD,
        EU_DEV,
        EU_QA,
        EU_STAGING,
        EU_PROD
    }

    private ProdEnvironment prodEnvironment;
    private StagingEnvironment stagingEnvironment;
    private QaEnvironment qaEnvironment;
    private DevEnvironment devEnvironment;
    private EuDevEnvironment euDevEnvironment;
    private EuQaEnvironment euQaEnvironment;
    private EuStagingEnvironment euStagingEnvironment;
    private EuProdEnvironment euProdEnvironment;

    private AbstractBaseEnvironment currentEnvironment;

    private Environment() {
        prodEnvironment = new ProdEnvironment();
        stagingEnvironment = new StagingEnvironment();
        qaEnvironment = new QaEnvironment();
        devEnvironment = new DevEnvironment();
        euDevEnvironment = new EuDevEnvironment();
        euQaEnvironment = new EuQaEnvironment();
        euStagingEnvironment = new EuStagingEnvironment();
        euProdEnvironment = new EuProdEnvironment();
        // Runs last so every candidate object already exists when currentEnvironment is assigned.
        setEnvironment(EnvironmentDefaults.getDefaultEnvType());
    }

    /**
     * Each getAs* helper fixes the class passed to getItem; calling one that differs from the
     * key's declared class throws IllegalArgumentException, e.g. getAsInt on
     * CALBENO_DB_OVERFLOW_LIMIT, which is declared Long.
     */
    public static Boolean getAsBoolean(AbstractBaseEnvironment.EnvItemTypes key) {
        return getItem(key, Boolean.class);
    }

    public static Float getAsFloat(AbstractBaseEnvironment.EnvItemTypes key) {
        return getItem(key, Float.class);
    }

    public static Integer getAsInt(AbstractBaseEnvironment.EnvItemTypes key) {
        return getItem(key, Integer.class);
    }

    public static Long getAsLong(AbstractBaseEnvironment.EnvItemTypes key) {
        return getItem(key, Long.class);
    }

    public static String getAsString(AbstractBaseEnvironment.EnvItemTypes key) {
        return getItem(key, String.class);
    }

    public static <T> T getItem(AbstractBaseEnvironment.EnvItemTypes key, Class<T> classType){
        return instance().getItemImpl(key, classType);
    }

    private <T> T getItemImpl(AbstractBaseEnvironment.EnvItemTypes key, Class<T> classType){
        return currentEnvironment.getTypedItem(key, classType);
    }

    public static Environment instance() {
        // The unlocked first check skips locking once the instance exists; the second check inside
        // the lock stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (MUTEX) {
                if (instance == null) {
                    instance = new Environment();
                }
            }
        }
        return instance;
    }

    private final String EU_KEY = "EU";

    private void setDatacenterEnvironment() {
        // Maps the current base type to its EU counterpart, e.g. PROD to euProdEnvironment; when
        // the current type is one of the EU_* values no case matches and currentEnvironment is
        // left unchanged.
        switch (this.getEnvironment()) {
            case PROD:
                currentEnvironment = euProdEnvironment;
                break;
            case STAGING:
                currentEnvironment = euStagingEnvironment;
                break;
            case QA:
                currentEnvironment = euQaEnvironment;
                break;
            case DEV:
                currentEnvironment = euDevEnvironment;
                break;
        }
    }

    public EnvTypes getEnvironment() {
        return currentEnvironment.getEnvType();
    }

    public String getPrefix() {
        return currentEnvironment.getPrefix();
    }

    public String getRegion() {
        return currentEnvironment.getRegion();
    }

    public void overrideEnvironmentFromConfig(final IConfiguration iConfiguration) {
        if (iConfiguration == null) {
            return;
        }

        // Only the exact string EU switches; any other datacenter value, including null, leaves
        // the current selection as it is.
        if (EU_KEY.equals(iConfiguration.getDatacenter())) {
            setDatacenterEnvironment();
        }
    }

    public void setEnvironment(EnvTypes environment) {
        // Read on every call, so the EU choice follows the datacenter at call time rather than at
        // construction.
        final boolean isEuDatacenter =  CoreContext.getDatacenter() == Datacenters.EU;
        // Only the four base types have cases; an EU_* argument matches none and leaves
        // currentEnvironment unchanged.
        switch (environment) {
            case PROD:
                currentEnvironment = isEuDatacenter ? euProdEnvironment: prodEnvironment;
                break;
            case STAGING:
                currentEnvironment = isEuDatacenter ? euStagingEnvironment: stagingEnvironment;
                break;
            case QA:
                currentEnvironment = isEuDatacenter ? euQaEnvironment: qaEnvironment;
                break;
            case DEV:
                currentEnvironment = isEuDatacenter ? euDevEnvironment: devEnvironment;
                break;
        }
    }
}
