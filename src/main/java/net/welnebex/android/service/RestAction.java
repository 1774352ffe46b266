/*
 * HTTP verbs that initRequestBase maps to Apache request classes.
 */
package net.welnebex.android.service;

public enum RestAction
{
    GET, POST, DELETE, PUT
}
