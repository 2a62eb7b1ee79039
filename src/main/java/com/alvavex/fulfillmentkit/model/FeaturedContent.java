/*
 * Names the featured item by id and content type. Library reads both fields and answers -1 and
 * null when none is set. The private constructor blocks creation with new.
 */
package com.alvavex.fulfillmentkit.model;

class FeaturedContent {

    public long id;
    public String content_type;

    private FeaturedContent() {
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }

        FeaturedContent that = ( FeaturedContent ) o;

        return id == that.id && content_type.equals( that.content_type );
    }

    @Override
    public int hashCode() {
        int result = content_type.hashCode();
        result = 31 * result + ( int ) ( id ^ ( id >>> 32 ) );
        return result;
    }
}
