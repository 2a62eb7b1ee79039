/*
 * Pairs a subscription id with its expiry text. Library reads the public fields to list active
 * subscription ids and to look up expiry texts. The private constructor blocks creation with new.
 */
package com.alvavex.fulfillmentkit.model;

class SubscriptionProduct {

    public long id;
    public String expires_at;

    private SubscriptionProduct() {
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }

        SubscriptionProduct that = ( SubscriptionProduct ) o;

        return id == that.id && expires_at.equals( that.expires_at );

    }

    @Override
    public int hashCode() {
        int result = ( int ) ( id ^ ( id >>> 32 ) );
        result = 31 * result + expires_at.hashCode();
        return result;
    }
}
