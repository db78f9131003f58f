package com.drabeza.model;

/**
 * The element type of a trip list; the app reads none of a trip's fields.
 */
public class Trip {
}
