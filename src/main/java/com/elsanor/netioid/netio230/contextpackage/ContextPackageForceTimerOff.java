/*
 * An empty ContextPackage subtype with no fields; only its type carries meaning.
 */
package com.elsanor.netioid.netio230.contextpackage;

import com.elsanor.netioid.netio.communicator.ContextPackage;

public class ContextPackageForceTimerOff extends ContextPackage {
}
