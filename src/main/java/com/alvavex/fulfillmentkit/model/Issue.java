/*
 * Read-only description of one issue: id, texts, release and content fields, preview images and
 * per-brand product identifiers. Getters return the stored values unchanged, several under names
 * that differ from the fields, and equals and hashCode cover all eleven fields.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Issue {

    private long id;
    private String title;
    private String description;
    private String released_at;
    private String content_url;
    private int mib_id;
    private ArrayList<String> preview_images;
    private String additional_file_url;
    /**
     * Maps a brand identifier to this issue's product identifier for that brand.
     */
    private HashMap<String, String> product_identifiers;
    /**
     * Width and height are kept as text, not numbers, so callers must parse them.
     */
    private String image_width;
    private String image_height;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the raw released_at text unparsed; no date format is checked here.
     */
    public String getReleaseDate() {
        return released_at;
    }

    public String getContentUrl() {
        return content_url;
    }

    public int getMibId() {
        return mib_id;
    }

    /**
     * Hands out the stored list itself, so edits by the caller change this issue and its equality.
     */
    public List<String> getPreviewImages() {
        return preview_images;
    }

    public String getAdditionalFileUrl() {
        return additional_file_url;
    }

    /**
     * HashMap.get gives null when the brand has no entry.
     */
    public String getProductIdentifier( String brandIdentifier ) {
        return product_identifiers.get( brandIdentifier );
    }

    public String getImageWidth() {

        return image_width;
    }

    public String getImageHeight() {
        return image_height;
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }

        Issue issue = ( Issue ) o;

        // The primitive fields are compared first. Each reference field then compares with null
        // equal only to null.
        if( getId() != issue.getId() ) {
            return false;
        }
        if( mib_id != issue.mib_id ) {
            return false;
        }
        if( getTitle() != null ? !getTitle().equals( issue.getTitle() ) : issue.getTitle() != null ) {
            return false;
        }
        if( getDescription() != null ? !getDescription().equals( issue.getDescription() ) : issue.getDescription() != null ) {
            return false;
        }
        if( released_at != null ? !released_at.equals( issue.released_at ) : issue.released_at != null ) {
            return false;
        }
        if( content_url != null ? !content_url.equals( issue.content_url ) : issue.content_url != null ) {
            return false;
        }
        if( preview_images != null ? !preview_images.equals( issue.preview_images ) : issue.preview_images != null ) {
            return false;
        }
        if( additional_file_url != null ? !additional_file_url.equals( issue.additional_file_url ) : issue.additional_file_url != null ) {
            return false;
        }
        if( product_identifiers != null ? !product_identifiers.equals( issue.product_identifiers ) : issue.product_identifiers != null ) {
            return false;
        }
        if( image_width != null ? !image_width.equals( issue.image_width ) : issue.image_width != null ) {
            return false;
        }
        return image_height != null ? image_height.equals( issue.image_height ) : issue.image_height == null;

    }

    @Override
    public int hashCode() {
        // Each field is folded in with multiplier 31 in a fixed order. A null field adds 0 and
        // mib_id adds its own value, so an issue whose fields are all zero or null hashes to 0.
        int result = ( int ) ( getId() ^ ( getId() >>> 32 ) );
        result = 31 * result + ( getTitle() != null ? getTitle().hashCode() : 0 );
        result = 31 * result + ( getDescription() != null ? getDescription().hashCode() : 0 );
        result = 31 * result + ( released_at != null ? released_at.hashCode() : 0 );
        result = 31 * result + ( content_url != null ? content_url.hashCode() : 0 );
        result = 31 * result + mib_id;
        result = 31 * result + ( preview_images != null ? preview_images.hashCode() : 0 );
        result = 31 * result + ( additional_file_url != null ? additional_file_url.hashCode() : 0 );
        result = 31 * result + ( product_identifiers != null ? product_identifiers.hashCode() : 0 );
        result = 31 * result + ( image_width != null ? image_width.hashCode() : 0 );
        result = 31 * result + ( image_height != null ? image_height.hashCode() : 0 );
        return result;
    }
}
