/*
 * Polled for the current second, which selects the ad to load from the sequence's map.
 */
package de.zenvotor.mobileSDK;

/**
 * Supplies the current position of an ad sequence, in seconds.
 */
public interface ScSequencePositionSupplier {
    long supplyPosition();
}
