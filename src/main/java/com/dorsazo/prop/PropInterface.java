/*
 * Declares one source of DeviceProp entries, returned as a list by getPropList.
 */
package com.dorsazo.prop;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public interface PropInterface {
    List<DeviceProp> getPropList();
}
