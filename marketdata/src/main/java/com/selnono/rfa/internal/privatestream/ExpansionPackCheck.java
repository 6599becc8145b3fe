/*
 * Declares an empty class with no fields or methods.
 */
package com.selnono.rfa.internal.privatestream;

public class ExpansionPackCheck
{
}
