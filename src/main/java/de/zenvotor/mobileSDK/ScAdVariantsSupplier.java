package de.zenvotor.mobileSDK;

import android.support.annotation.Nullable;

/**
 * Supplies the ad variants for a second of an ad sequence.
 */
public interface ScAdVariantsSupplier {
    /**
     * @param second the second of the sequence
     * @return the variants to load with the ad of that second, or null for the plain ad
     */
    @Nullable
    ScAdVariants getVariantForSecond(long second);
}
