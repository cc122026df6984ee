@ParametersAreNonnullByDefault
package com.garnorio.scan.core.io;

import javax.annotation.ParametersAreNonnullByDefault;
