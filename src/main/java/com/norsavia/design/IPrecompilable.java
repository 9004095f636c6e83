package com.norsavia.design;

import java.util.Map;

/**
 * A component with java code that is compiled with the code of the other components before the
 * application starts
 */
public interface IPrecompilable {

    /**
     * @return the source of each class by its full class name
     */
    Map<String, String> getSourceToCompile();
}
