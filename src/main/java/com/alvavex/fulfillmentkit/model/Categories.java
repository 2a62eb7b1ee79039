package com.alvavex.fulfillmentkit.model;

import java.util.ArrayList;

/**
 * The catalogue's categories in the order the server lists them.
 */
public class Categories extends ArrayList<Category> {
}
