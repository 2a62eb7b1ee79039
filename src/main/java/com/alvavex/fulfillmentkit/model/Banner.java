/*
 * Holds a banner's image and link strings. The JsonAdapter annotation makes Gson read and write it
 * through BannerTypeAdapter, which fills the fields through the setters. Equality and hashing
 * cover both fields and treat null as a value.
 */
package com.alvavex.fulfillmentkit.model;

import com.google.gson.annotations.JsonAdapter;
import com.alvavex.fulfillmentkit.internal.BannerTypeAdapter;

@JsonAdapter( BannerTypeAdapter.class )
public class Banner {

    String image;
    String link;

    public String getImage() {
        return image;
    }

    public void setImage( String image ) {
        this.image = image;
    }

    public String getLink() {
        return link;
    }

    public void setLink( String link ) {
        this.link = link;
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }

        Banner banner = ( Banner ) o;

        if( getImage() != null ? !getImage().equals( banner.getImage() ) : banner.getImage() != null ) {
            return false;
        }
        return getLink() != null ? getLink().equals( banner.getLink() ) : banner.getLink() == null;

    }

    @Override
    public int hashCode() {
        int result = getImage() != null ? getImage().hashCode() : 0;
        // Both methods use the same two fields, so equal banners get equal hashes. With both
        // fields null the hash is 0.
        result = 31 * result + ( getLink() != null ? getLink().hashCode() : 0 );
        return result;
    }
}
