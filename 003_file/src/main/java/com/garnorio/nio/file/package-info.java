/**
 * Treats every parameter in this package's classes as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garnorio.nio.file;

import javax.annotation.ParametersAreNonnullByDefault;
