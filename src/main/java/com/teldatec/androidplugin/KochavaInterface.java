/*
 * Declares an empty class with no fields or methods.
 */
package com.teldatec.androidplugin;

public class KochavaInterface 
{
}
