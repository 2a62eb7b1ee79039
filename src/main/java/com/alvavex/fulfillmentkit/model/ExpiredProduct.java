/*
 * Pairs an issue id with its expiry text. Library reads the public fields to list expired issue
 * ids and to look up their expiry. The private constructor stops other code from creating
 * instances with new.
 */
package com.alvavex.fulfillmentkit.model;

class ExpiredProduct {

    public long issue_id;
    public String expires_at;

    private ExpiredProduct() {
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }

        ExpiredProduct that = ( ExpiredProduct ) o;

        return issue_id == that.issue_id && expires_at.equals( that.expires_at );

    }

    @Override
    public int hashCode() {
        int result = ( int ) ( issue_id ^ ( issue_id >>> 32 ) );
        result = 31 * result + expires_at.hashCode();
        return result;
    }
}
