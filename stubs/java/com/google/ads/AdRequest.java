/*
 * Stand-in for the old AdMob SDK's AdRequest (com.google.ads), which is not part of this
 * project: it carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
