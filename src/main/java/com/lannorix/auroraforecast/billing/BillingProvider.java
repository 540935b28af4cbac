package com.lannorix.auroraforecast.billing;

import com.android.billingclient.api.SkuDetails;

/**
 * Gives the screens the billing manager and the SKU details queried for a sku.
 */
public interface BillingProvider {
    BillingManager getBillingManager();

    SkuDetails getSku(String sku);
}
