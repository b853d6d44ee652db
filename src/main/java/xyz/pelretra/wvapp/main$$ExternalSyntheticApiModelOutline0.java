/*
 * Declares an empty, final, public class with no fields, methods or constructors.
 */
package xyz.pelretra.wvapp;

public final class main$$ExternalSyntheticApiModelOutline0 {
}
