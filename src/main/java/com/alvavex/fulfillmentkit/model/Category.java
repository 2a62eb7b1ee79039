/*
 * Read-only holder for a category's id, name and list of issue ids. There are no setters, so the
 * values come from whatever builds the object, and equality covers all three fields.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.ArrayList;

public class Category {

    private long id;
    private String name;
    private ArrayList<Long> issue_ids;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself, so changes by the caller show up in this object and in
     * equals.
     */
    public ArrayList<Long> getIssueIds() {
        return issue_ids;
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }

        Category category = ( Category ) o;

        if( getId() != category.getId() ) {
            return false;
        }
        if( getName() != null ? !getName().equals( category.getName() ) : category.getName() != null ) {
            return false;
        }
        return issue_ids != null ? issue_ids.equals( category.issue_ids ) : category.issue_ids == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int. For id 4294967301 (2^32 + 5), the high word 1 XOR the
        // low word 5 gives 4.
        int result = ( int ) ( getId() ^ ( getId() >>> 32 ) );
        result = 31 * result + ( getName() != null ? getName().hashCode() : 0 );
        result = 31 * result + ( issue_ids != null ? issue_ids.hashCode() : 0 );
        return result;
    }
}
