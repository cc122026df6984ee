/**
 * Marks parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.garnorio.nio.rpmfs;

import javax.annotation.ParametersAreNonnullByDefault;
