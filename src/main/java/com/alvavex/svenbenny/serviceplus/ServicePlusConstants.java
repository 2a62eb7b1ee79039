/*
 * An empty final class; it declares no members.
 */
package com.alvavex.svenbenny.serviceplus;

@Deprecated
public final class ServicePlusConstants {
}
