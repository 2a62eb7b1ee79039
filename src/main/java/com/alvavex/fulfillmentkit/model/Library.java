/*
 * Summarises what a reader can access: available and entitled issue ids, subscription products,
 * expired products, banners, categories and an optional featured item. The getters turn the nested
 * ExpiredProduct, SubscriptionProduct and FeaturedContent objects into plain ids, expiry texts and
 * types, so callers never handle those package-private classes.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Library {

    /**
     * Each entry pairs an issue id with its expiry text. It is read by getExpiredProducts and
     * getExpiredProductExpiryDate.
     */
    private List<ExpiredProduct> expired_products;
    private List<Long> entitlements;
    private List<Long> available_subscription_products;
    /**
     * Holds subscription ids with expiry text. getActiveSubscriptionProducts exposes them as ids
     * and getSubscriptionExpiryDate as expiry texts.
     */
    private List<SubscriptionProduct> active_subscription_products;
    private List<Long> available_issues;
    private List<Banner> banners;
    /**
     * An int field, so it reads 0 when never set.
     */
    private int banner_display_time;
    /**
     * Maps a category name to the ids of its issues.
     */
    private HashMap<String, List<Long>> categories;
    private FeaturedContent featured_content;

    public List<Long> getAvailableIssues() {
        return available_issues;
    }

    public List<Long> getEntitlements() {
        return entitlements;
    }

    public String getFeaturedContentType() {
        return featured_content != null ? featured_content.content_type : null;
    }

    public long getFeaturedContentId() {
        // -1 stands for no featured content, so check hasFeaturedContent before relying on the id.
        return featured_content != null ? featured_content.id : -1;
    }

    public boolean hasFeaturedContent() {
        return featured_content != null;
    }

    public List<Long> getAvailableSubscriptionProducts() {
        return available_subscription_products;
    }

    public List<Banner> getBanners() {
        return banners;
    }

    public List<Long> getActiveSubscriptionProducts() {
        // Builds a new list on each call, in stored order, so changing it leaves this library
        // untouched.
        List<Long> subs = new ArrayList<>();
        for( SubscriptionProduct sub : active_subscription_products ) {
            subs.add( sub.id );
        }
        return subs;
    }

    public String getSubscriptionExpiryDate( int subscriptionId ) {
        for( SubscriptionProduct sub : active_subscription_products ) {
            // The int argument widens to long for the comparison. The first matching subscription
            // wins, and null means no active subscription has that id.
            if( sub.id == subscriptionId ) {
                return sub.expires_at;
            }
        }
        return null;
    }

    public List<Long> getExpiredProducts() {
        // An absent list yields null, not an empty list, so callers must tell the two apart.
        if( expired_products != null ) {
            List<Long> expired = new ArrayList<>();
            for( ExpiredProduct sub : expired_products ) {
                expired.add( sub.issue_id );
            }
            return expired;
        }
        return null;
    }

    public String getExpiredProductExpiryDate( long issueId ) {
        if( expired_products != null ) {
            for( ExpiredProduct sub : expired_products ) {
                // The first match wins; null means there is no expired product for that issue id.
                if( sub.issue_id == issueId ) {
                    return sub.expires_at;
                }
            }
        }
        return null;
    }

    public List<String> getCategories() {
        List<String> categoryNames = new ArrayList<>();
        if( categories != null ) {
            // Keys come out in HashMap iteration order, which is neither sorted nor insertion
            // order. An absent map gives an empty list.
            categoryNames.addAll( categories.keySet() );
        }
        return categoryNames;
    }

    public List<Long> getIssuesInCategory( String categoryName ) {
        // Returns the map's own list, or null for an unknown name.
        return categories.get( categoryName );
    }

    public int getBannerDisplayTime() {
        return banner_display_time;
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }

        Library library = ( Library ) o;

        // Compared field by field, with null equal only to null. Lists compare element by element
        // in order.
        if( banner_display_time != library.banner_display_time ) {
            return false;
        }
        if( available_issues != null ? !available_issues.equals( library.available_issues ) : library.available_issues != null ) {
            return false;
        }
        if( getEntitlements() != null ? !getEntitlements().equals( library.getEntitlements() ) : library.getEntitlements() != null ) {
            return false;
        }
        if( expired_products != null ? !expired_products.equals( library.expired_products ) : library.expired_products != null ) {
            return false;
        }
        if( featured_content != null ? !featured_content.equals( library.featured_content ) : library.featured_content != null ) {
            return false;
        }
        if( available_subscription_products != null ? !available_subscription_products.equals( library.available_subscription_products ) : library.available_subscription_products != null ) {
            return false;
        }
        if( active_subscription_products != null ? !active_subscription_products.equals( library.active_subscription_products ) : library.active_subscription_products != null ) {
            return false;
        }
        if( getBanners() != null ? !getBanners().equals( library.getBanners() ) : library.getBanners() != null ) {
            return false;
        }
        return getCategories() != null ? getCategories().equals( library.getCategories() ) : library.getCategories() == null;

    }

    @Override
    public int hashCode() {
        // Folds the same fields as equals with multiplier 31, so equal libraries hash alike.
        int result = available_issues != null ? available_issues.hashCode() : 0;
        result = 31 * result + ( getEntitlements() != null ? getEntitlements().hashCode() : 0 );
        result = 31 * result + ( expired_products != null ? expired_products.hashCode() : 0 );
        result = 31 * result + ( featured_content != null ? featured_content.hashCode() : 0 );
        result = 31 * result + ( available_subscription_products != null ? available_subscription_products.hashCode() : 0 );
        result = 31 * result + ( active_subscription_products != null ? active_subscription_products.hashCode() : 0 );
        result = 31 * result + ( getBanners() != null ? getBanners().hashCode() : 0 );
        result = 31 * result + banner_display_time;
        result = 31 * result + ( getCategories() != null ? getCategories().hashCode() : 0 );
        return result;
    }
}
