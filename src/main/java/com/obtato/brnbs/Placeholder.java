/*
 * Declares an empty final class with no fields or methods.
 */
package com.obtato.brnbs;

public final class Placeholder {

}
