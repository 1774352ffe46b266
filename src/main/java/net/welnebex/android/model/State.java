/*
 * Declares an empty State class with no fields or methods.
 */
package net.welnebex.android.model;

public class State {
}
