/*
 * Contract for objects that write their state into a Bundle and read it back from one.
 */
package com.elsanor.netioid.common;

import android.os.Bundle;

public interface ISaveState {
    void saveState(Bundle outState);
    void restoreState(Bundle savedState);
}
