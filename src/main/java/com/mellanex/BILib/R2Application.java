/*
 * An empty class with no fields, methods or declared supertype.
 */
package com.mellanex.BILib;

public class R2Application {}
