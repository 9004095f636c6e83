/*
 * Gives access to the running application's path and its loaded design.
 */
package com.norsavia.design.runtime;

import com.norsavia.design.Design;

/**
 * The engine running an application
 */
public interface IAppEngine {

    String getAppPath();

    Design getDesign();
}
