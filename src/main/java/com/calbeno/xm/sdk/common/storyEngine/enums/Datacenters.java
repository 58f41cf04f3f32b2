/*
 * Holds the two data-center choices, with DEFAULT first.
 */
package com.calbeno.xm.sdk.common.storyEngine.enums;

/**
 * Where the SDK's data is sent. EU switches every environment to its EU variant.
 */
public enum Datacenters {
    DEFAULT,
    EU
}
