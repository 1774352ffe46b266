/*
 * Declares a class with no fields or methods of its own.
 */
package net.welnebex.android.controller;

public class SystemState {
}
