package com.elsanor.netioid.netio.communicator;

/**
 * Package which is used to pass information and references from NetioFragment
 * to AsyncTask implementation.
 * 
 */
public abstract class ContextPackage {
}
