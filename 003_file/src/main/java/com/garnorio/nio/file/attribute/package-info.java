/**
 * Treats every method parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garnorio.nio.file.attribute;

import javax.annotation.ParametersAreNonnullByDefault;
