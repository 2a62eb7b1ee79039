package com.alvavex.svenbenny.billing;

/**
 * A store product as the billing services report it. Type codes: 0 entitlement (an issue), 1
 * subscription, 2 consumable, -1 unknown. State codes: 0 unknown, 1 purchasable (not owned),
 * 2 owned.
 */
public final class ProductOrder {
    public final String sku;
    public final int type;
    public final String price;
    public int state;

    public ProductOrder(String sku, int type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public ProductOrder(String sku, int type) {
        this(sku, type, null);
    }

    public ProductOrder(String sku) {
        this(sku, -1, null);
    }
}
