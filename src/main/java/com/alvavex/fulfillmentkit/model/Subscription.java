/*
 * Read-only description of a subscription offer: id, texts, per-brand product identifiers, two
 * flags, secondary images, image size text and a list of issue ids. Equality and hashing cover all
 * ten fields, and getters return the stored values unchanged.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Subscription {

    private long id;
    private String title;
    private String description;
    /**
     * Maps a brand identifier to this subscription's product identifier for that brand.
     */
    private HashMap<String, String> product_identifiers;
    /**
     * Boolean fields default to false when never set, so an unset flag reads as false.
     */
    private boolean available;
    private boolean display_in_issues_grid;
    private ArrayList<String> secondary_images;
    private String image_width;
    private String image_height;
    /**
     * Issue ids listed for this subscription. getIssues returns this same list, so caller edits
     * change the object and its equality.
     */
    private ArrayList<Long> issues;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getProductIdentifier( String brandIdentifier ) {
        // HashMap.get gives null when the brand has no entry.
        return product_identifiers.get( brandIdentifier );
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean displayInIssuesGrid() {
        return display_in_issues_grid;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getSecondaryImages() {
        return secondary_images;
    }

    public String getImageWidth() {
        return image_width;
    }

    public String getImageHeight() {
        return image_height;
    }

    public ArrayList<Long> getIssues() {
        return issues;
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }

        Subscription that = ( Subscription ) o;

        // The id and both flags are compared first. The reference fields then compare with null
        // equal only to null.
        if( getId() != that.getId() ) {
            return false;
        }
        if( isAvailable() != that.isAvailable() ) {
            return false;
        }
        if( display_in_issues_grid != that.display_in_issues_grid ) {
            return false;
        }
        if( getTitle() != null ? !getTitle().equals( that.getTitle() ) : that.getTitle() != null ) {
            return false;
        }
        if( getDescription() != null ? !getDescription().equals( that.getDescription() ) : that.getDescription() != null ) {
            return false;
        }
        if( product_identifiers != null ? !product_identifiers.equals( that.product_identifiers ) : that.product_identifiers != null ) {
            return false;
        }
        if( secondary_images != null ? !secondary_images.equals( that.secondary_images ) : that.secondary_images != null ) {
            return false;
        }
        if( image_width != null ? !image_width.equals( that.image_width ) : that.image_width != null ) {
            return false;
        }
        if( image_height != null ? !image_height.equals( that.image_height ) : that.image_height != null ) {
            return false;
        }
        return getIssues() != null ? getIssues().equals( that.getIssues() ) : that.getIssues() == null;

    }

    @Override
    public int hashCode() {
        int result = ( int ) ( getId() ^ ( getId() >>> 32 ) );
        result = 31 * result + ( getTitle() != null ? getTitle().hashCode() : 0 );
        result = 31 * result + ( getDescription() != null ? getDescription().hashCode() : 0 );
        result = 31 * result + ( product_identifiers != null ? product_identifiers.hashCode() : 0 );
        // Booleans fold in as 1 or 0. With every field zero, false or null, the hash is 0.
        result = 31 * result + ( isAvailable() ? 1 : 0 );
        result = 31 * result + ( display_in_issues_grid ? 1 : 0 );
        result = 31 * result + ( secondary_images != null ? secondary_images.hashCode() : 0 );
        result = 31 * result + ( image_width != null ? image_width.hashCode() : 0 );
        result = 31 * result + ( image_height != null ? image_height.hashCode() : 0 );
        result = 31 * result + ( getIssues() != null ? getIssues().hashCode() : 0 );
        return result;
    }
}
